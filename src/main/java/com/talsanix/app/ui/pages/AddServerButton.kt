/*
 * Shows the primary Add server button with a plus icon, wired to the shared editing state.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.core.servers.ServerEntry

@Composable
internal fun AddServerButton(editing: MutableState<Pair<Int?, ServerEntry>?>) {
    // remember builds the click handler once, so recompositions reuse the same lambda.
    AdButton("Add server", remember { addServerClick(editing) }, style = ButtonStyle.PRIMARY, icon = AdIcons.plus)
}
