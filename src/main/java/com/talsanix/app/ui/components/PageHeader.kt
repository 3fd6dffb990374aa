/*
 * Lays out a page header row: a title-and-subtitle column that takes the leftover width, and a
 * separate row of actions at the end.
 */
package com.talsanix.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space

/** A page's title and optional subtitle, with [actions] (tabs or buttons) at the end of the row. */
@Composable
fun PageHeader(
    title: String,
    subtitle: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = Space.l),
        horizontalArrangement = Arrangement.spacedBy(Space.l),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all the space the actions don't need, which pushes the actions
        // to the end.
        Column(Modifier.weight(1f)) {
            Text(title, style = AdType.pageTitle)
            // A null subtitle leaves just the title, with no blank line under it.
            if (subtitle != null) Text(subtitle, style = AdType.secondary)
        }
        // Without any actions the default empty lambda draws nothing, so the title keeps the full
        // width apart from the Space.l gap.
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.s),
            verticalAlignment = Alignment.CenterVertically,
            content = actions,
        )
    }
}
