package com.talsanix.app.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.ButtonStyle

@Composable
private fun ResourcePacksBrowseButton(tabState: MutableState<ContentTab>) {
    val search = AdIcons.search
    val style = ButtonStyle.PRIMARY
    val s = "Browse packs"
    // Same effect as ResourcePacksBrowseTabAction: the click only sets the tab to Browse.
    AdButton(s, { tabState.value = ContentTab.BROWSE }, style = style, icon = search)
}
