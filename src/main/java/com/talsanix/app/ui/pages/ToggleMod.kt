/*
 * Sets a mod enabled or disabled through the manager and then reloads. A failure's text is stored
 * paired with true, and null is stored on success.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import com.talsanix.core.content.ModInfo
import com.talsanix.core.content.ModManager

internal class ToggleMod(
    private val thisRow: RowScope,
    private val reload: () -> Unit,
    private val manager: ModManager,
    private val mod: ModInfo,
    private val message: MutableState<Pair<String, Boolean>?>,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        // Success clears any earlier error, and an exception without a message gets the fallback
        // text.
        message.value = runCatching { manager.setEnabled(mod, on) }.exceptionOrNull()
            ?.let { (it.message ?: "Couldn't change ${mod.name}. Close Minecraft first.") to true }
        reload()
    }
}
