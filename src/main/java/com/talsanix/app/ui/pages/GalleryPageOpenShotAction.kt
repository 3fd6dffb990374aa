package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

/** Open the viewer for this shot. */
internal class GalleryPageOpenShotAction(
    private val shot: Shot,
    private val openState: MutableState<Shot?>
) : () -> Unit {
    override fun invoke() {
        // A non-null value opens the viewer; null closes it.
        openState.value = shot
    }
}
