/*
 * Shows a primary button with a search icon that switches the shared tab state to the browse tab
 * when clicked.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.ButtonStyle

@Composable
private fun ResourcePacksBrowseButton(tabState: MutableState<ContentTab>) {
    AdButton("Browse packs", { tabState.value = ContentTab.BROWSE }, style = ButtonStyle.PRIMARY, icon = AdIcons.search)
}
