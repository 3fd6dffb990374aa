/*
 * Closes the pending confirmation by clearing the shared pack-to-confirm state, without touching
 * the pack itself.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.content.ResourcePack

private class ResourcePacksDismissAction(private val confirmState: MutableState<ResourcePack?>) : () -> Unit {
    override fun invoke() {
        confirmState.value = null
    }
}
