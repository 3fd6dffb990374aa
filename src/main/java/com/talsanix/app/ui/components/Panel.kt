/*
 * Draws a translucent, bordered column for a section. It adds a header row when there is a title
 * or actions, then places the caller's content below it. The title truncates and fills the row's
 * free space, so actions stay at the end. With no title, a spacer does the same job.
 */
package com.talsanix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space

/**
 * A translucent section card. With a [title] or [actions] it starts with a header row: the title
 * on the left, the actions at the end.
 */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    title: String? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
    padding: Dp = Space.l,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Panel background and border share the card shape through the clip. Its padding, default
    // Space.l, is smaller than a Card's.
    Column(
        modifier
            .clip(AdShapes.card)
            .background(AdColors.panel)
            .border(1.dp, AdColors.border, AdShapes.card)
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(Space.s),
    ) {
        // With neither a title nor actions the header row is left out, so content starts at the
        // top padding.
        if (title != null || actions != null) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Space.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (title != null) {
                    // weight(1f) with one line and an ellipsis keeps a long title from pushing the
                    // actions out of the row.
                    Text(title, Modifier.weight(1f), style = AdType.section, maxLines = 1, overflow = TextOverflow.Ellipsis)
                } else {
                    // Takes the title's space, so actions alone still sit at the end.
                    Spacer(Modifier.weight(1f))
                }
                // Passes the header row's scope, so the actions can use row modifiers such as
                // weight.
                actions?.invoke(this)
            }
        }
        // Content follows the header, separated by the same Space.s column gap.
        content()
    }
}
