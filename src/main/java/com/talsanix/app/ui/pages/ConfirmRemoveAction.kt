/*
 * Marks a mod as pending removal by storing it in confirmRemove; nothing is deleted here.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.content.ModInfo

internal class ConfirmRemoveAction(private val mod: ModInfo,
    private val confirmRemove: MutableState<ModInfo?>,) : () -> Unit {
    override fun invoke() {
        confirmRemove.value = mod
    }
}
