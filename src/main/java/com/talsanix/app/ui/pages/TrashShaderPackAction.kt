package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talsanix.core.content.ShaderLoader
import com.talsanix.core.content.ShaderPack
import com.talsanix.core.content.ShaderPackManager

/** Confirm-sheet "Move to trash": deactivates the pack if it is active, moves it to trash,
 *  closes the modal and bumps reload. */
internal class TrashShaderPackAction(
    private val pack: ShaderPack,
    private val manager: ShaderPackManager,
    private val shaderLoader: State<ShaderLoader>,
    private val message: MutableState<Pair<String, Boolean>?>,
    private val confirm: MutableState<ShaderPack?>,
    private val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Only an active pack is deselected, and only under a chosen loader; otherwise the current
        // selection is left untouched.
        if (pack.active && shaderLoader.value != ShaderLoader.NONE) {
            // Deselection happens before trashMessage runs, so the pack is no longer active when
            // its path is handed over.
            manager.activate(null, shaderLoader.value)
        }
        message.value = trashMessage(pack.path, pack.name)
        confirm.value = null
        // Incrementing reload makes its readers recompose.
        reload.value++
    }
}
