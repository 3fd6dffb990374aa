/*
 * Handles a confirmed pack deletion: it disables an enabled pack, sets the page message from
 * trashMessage, clears the pending confirmation and bumps the reload counter.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.content.ResourcePack
import com.talsanix.core.content.ResourcePackManager

internal class ResourcePacksDeleteAction(private val pack: ResourcePack, private val manager: ResourcePackManager, private val messageState: MutableState<Pair<String, Boolean>?>, private val confirmState: MutableState<ResourcePack?>, private val reloadState: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        if (pack.enabled) {
            manager.setEnabled(pack, false)
        }
        messageState.value = trashMessage(pack.path, pack.name)
        confirmState.value = null
        // Each deletion yields a new value, so each one triggers a reload.
        reloadState.value = reloadState.value + 1
    }
}
