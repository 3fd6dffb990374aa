package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

/** Set the trash message for the shot, clear confirm and open-shot state, and reload. */
internal class GalleryPageTrashAction(
    private val shot: Shot,
    private val messageState: MutableState<Pair<String, Boolean>>,
    private val confirmState: MutableState<Shot?>,
    private val openState: MutableState<Shot?>,
    private val reloadState: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        messageState.value = trashMessage(shot.path, shot.path.fileName.toString())
        // Both are cleared before the reload bump, so no dialog or viewer still points at the
        // trashed shot.
        confirmState.value = null
        openState.value = null
        reloadState.value += 1
    }
}
