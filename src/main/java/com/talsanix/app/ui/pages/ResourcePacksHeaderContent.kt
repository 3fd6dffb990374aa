/*
 * Builds the header tab choice for the resource packs page: ChoiceRow shows the two tabs, marks
 * the current one and writes a picked tab back into the shared state.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talsanix.app.ui.components.ChoiceRow

@Composable
internal fun RowScope.ResourcePacksHeaderContent(tabState: MutableState<ContentTab>) {
    val list = listOf<Pair<ContentTab, String>>(ContentTab.INSTALLED to "Installed", ContentTab.BROWSE to "Browse Modrinth")
    val tab = tabState.value
    val setTab = { selected: ContentTab -> tabState.value = selected }
    ChoiceRow(list, tab, setTab)
}
