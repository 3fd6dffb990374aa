/*
 * Draws the Skins heading that Results places on a full grid row above the skin cards.
 */
package com.talsanix.app.ui.pages

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.talsanix.app.ui.AdType

/** The full-row title over the skins of the Discover grid. */
@Composable
internal fun SkinsHeader() {
    Text("Skins", style = AdType.label)
}
