package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.content.ModInfo

private class DismissRemoveConfirm(
    private val confirmRemoveDelegate: MutableState<ModInfo?>,
) : () -> Unit {
    /**
     * Clearing the pending mod hides the removal confirmation; nothing is removed.
     */
    override fun invoke() { confirmRemoveDelegate.value = null }
}
