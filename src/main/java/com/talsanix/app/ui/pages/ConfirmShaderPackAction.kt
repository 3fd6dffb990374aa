package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.content.ShaderPack

/** Trash-button tap: opens the delete confirm modal for [pack]. */
internal class ConfirmShaderPackAction(
    private val pack: ShaderPack,
    private val confirm: MutableState<ShaderPack?>,
) : () -> Unit {
    override fun invoke() {
        // A non-null pack opens the modal; another tap replaces the pending pack.
        confirm.value = pack
    }
}
