/*
 * Suspending check that sets the shared step to 1 only when constructed with signedIn true;
 * otherwise it leaves the step unchanged.
 */
package com.talsanix.app.ui

import androidx.compose.runtime.MutableState

internal class AdvanceIfSignedIn(private val signedIn: Boolean, private val step: MutableState<Int>) {
    suspend operator fun invoke() {
        if (signedIn) step.value = 1
    }
}
