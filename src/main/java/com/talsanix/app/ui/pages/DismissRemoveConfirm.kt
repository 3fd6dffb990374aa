/*
 * Clears the pending-removal state, which closes the confirmation and does nothing else.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.content.ModInfo

private class DismissRemoveConfirm(
    private val confirmRemove: MutableState<ModInfo?>,
) : () -> Unit {
    override fun invoke() { confirmRemove.value = null }
}
