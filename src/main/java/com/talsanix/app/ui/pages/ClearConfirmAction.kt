/*
 * Dismisses the delete confirmation by setting the pending-pack state to null, meaning no pack
 * awaits confirmation.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.content.ShaderPack

/** Confirm-sheet "Cancel": clears the modal. */
internal class ClearConfirmAction(
    private val confirm: MutableState<ShaderPack?>,
) : () -> Unit {
    override fun invoke() {
        confirm.value = null
    }
}
