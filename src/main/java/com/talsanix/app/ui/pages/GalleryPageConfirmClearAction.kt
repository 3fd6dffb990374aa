/*
 * Acts as a no-argument callback that writes null into a shared Compose state holding a Shot, so
 * readers of that state recompose when it changes.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

/** Clear the pending trash confirmation. */
internal class GalleryPageConfirmClearAction(
    private val confirmState: MutableState<Shot?>
) : () -> Unit {
    override fun invoke() {
        confirmState.value = null
    }
}
