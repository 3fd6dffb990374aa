/*
 * Callback that sets the shared step to 1 unconditionally; it performs no sign-in check itself.
 */
package com.talsanix.app.ui

import androidx.compose.runtime.MutableState

internal class AdvanceToStepOneAfterSignInAction(private val step: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        step.value = 1
    }
}
