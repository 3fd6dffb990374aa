/*
 * Zero-argument callback that only ever sets the shared confirmReset state to true and never
 * clears it.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

private class SkinConfirmResetAction(private val confirmReset: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmReset.value = true
    }
}
