/*
 * Draws a ChoiceRow with the Installed and Browse Modrinth tabs. It shows the current tab from the
 * shared state and writes the selected tab back to it.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talsanix.app.ui.components.ChoiceRow

private class ModsPageTabChoice(private val tabState: MutableState<ContentTab>) {
    @Composable
    operator fun invoke(pageHeader: RowScope) {
        val tabs = listOf(ContentTab.INSTALLED to "Installed", ContentTab.BROWSE to "Browse Modrinth")
        val tab = tabState.value
        // remember keeps the same setter lambda across recompositions.
        val setTab = remember { { t: ContentTab -> tabState.value = t } }
        ChoiceRow(tabs, tab, setTab)
    }
}
