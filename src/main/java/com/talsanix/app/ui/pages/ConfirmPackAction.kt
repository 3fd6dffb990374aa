/*
 * When invoked, stores its pack in the shared confirm state, replacing any pack already held
 * there.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.content.ResourcePack

internal class ConfirmPackAction(private val pack: ResourcePack, private val confirm: MutableState<ResourcePack?>) :
    () -> Unit {
    override fun invoke() {
        confirm.value = pack
    }
}
