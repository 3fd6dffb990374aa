package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

private class SwitchToBrowse(
    private val tabDelegate: MutableState<ContentTab>,
) : () -> Unit {
    /**
     * Moves the mods page to the Browse Modrinth tab.
     */
    override fun invoke() { tabDelegate.value = ContentTab.BROWSE }
}
