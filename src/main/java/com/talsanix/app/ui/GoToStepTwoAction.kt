/*
 * Callback that sets the shared step state to 2 whenever it is invoked.
 */
package com.talsanix.app.ui

import androidx.compose.runtime.MutableState

internal class GoToStepTwoAction(private val step: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        step.value = 2
    }
}
