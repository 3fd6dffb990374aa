/*
 * Draws a primary search-icon button whose click switches the shared tab state to Browse.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.ButtonStyle

/** "Browse shaders" primary button in the Manage empty state. */
internal class BrowseShadersButton(
    private val tab: MutableState<ContentTab>,
) {
    @Composable
    operator fun invoke() {
        // remember keeps one BrowseTabAction across recompositions, bound to the first tab state
        // passed in.
        AdButton(
            "Browse shaders",
            onClick = remember { BrowseTabAction(tab) },
            style = ButtonStyle.PRIMARY,
            icon = AdIcons.search,
        )
    }
}
