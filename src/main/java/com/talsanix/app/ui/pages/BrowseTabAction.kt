package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

/** "Browse shaders" button: switches to the Browse tab. */
internal class BrowseTabAction(
    private val tab: MutableState<ContentTab>,
) : () -> Unit {
    override fun invoke() {
        // Only the tab changes; nothing is loaded or reset here.
        tab.value = ContentTab.BROWSE
    }
}
