/*
 * Callback that resets the shared step state to 0 whenever it is invoked.
 */
package com.talsanix.app.ui

import androidx.compose.runtime.MutableState

internal class ResetStepAction(private val step: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        step.value = 0
    }
}
