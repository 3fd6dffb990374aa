/*
 * Advances the shared step to 1 only when the name error captured at construction is null; a later
 * error change needs a new instance.
 */
package com.talsanix.app.ui

import androidx.compose.runtime.MutableState

internal class ContinueIfNameValidAction(private val nameError: String?, private val step: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        if (nameError == null) step.value = 1
    }
}
