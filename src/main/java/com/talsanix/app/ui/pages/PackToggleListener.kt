/*
 * Applies an on or off toggle through the manager, turning any thrown failure into a message
 * flagged true, then increments reload whether or not the update succeeded.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import com.talsanix.core.content.ResourcePack
import com.talsanix.core.content.ResourcePackManager

internal class PackToggleListener(
    private val row: RowScope,
    private val manager: ResourcePackManager,
    private val pack: ResourcePack,
    private val message: MutableState<Pair<String, Boolean>?>,
    private val reload: MutableState<Int>,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        val result = runCatching { manager.setEnabled(pack, on) }
        val error = result.exceptionOrNull()
        // Success clears any earlier message, and failure shows the exception text or a fixed
        // fallback.
        if (error == null) message.value = null
        else message.value = (error.message ?: "Couldn't update options.txt") to true
        reload.value++
    }
}
