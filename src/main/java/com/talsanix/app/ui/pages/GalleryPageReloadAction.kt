package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

/** Bump the reload counter to refresh the grid. */
internal class GalleryPageReloadAction(
    private val reloadState: MutableState<Int>
) : () -> Unit {
    /**
     * Any new value changes the state, so readers of it recompose.
     */
    override fun invoke() {
        reloadState.value += 1
    }
}
