package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.talsanix.app.ui.components.ChoiceRow

/**
 * Unlike the sibling enums, this has no label property; WORLDS is ordinal zero.
 */
internal enum class WorldsTab { WORLDS, BACKUPS }

/** The page header's choice between the two tabs, named after them ("Worlds", "Backups"). */
@Composable
internal fun RowScope.pageHeaderTabs(tab: WorldsTab, onSelect: (WorldsTab) -> Unit) =
    ChoiceRow(WorldsTab.entries.map { it to it.name.lowercase().replaceFirstChar(Char::uppercase) }, tab, onSelect)
