/*
 * Sets the shared message from trashMessage for this mod's file and name, clears the pending
 * removal, then reloads.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.content.ModInfo

private class ConfirmModRemoval(
    private val mod: ModInfo,
    private val reload: () -> Unit,
    private val message: MutableState<Pair<String, Boolean>?>,
    private val confirmRemove: MutableState<ModInfo?>,
) : () -> Unit {
    override fun invoke() {
        message.value = trashMessage(mod.file, mod.name)
        confirmRemove.value = null
        // Reload runs last, so the list rebuilds after the state changes.
        reload()
    }
}
