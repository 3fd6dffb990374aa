/*
 * Draws a clickable home-page tile with an icon, a one-line label and a count or "Open" caption. A
 * single remembered interaction source feeds both hover tracking and clicks, and the hover flag it
 * yields switches the tile between a faint fill with no border and a stronger fill with an accent
 * border.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space

/**
 * The caller's modifier starts the chain, so a weight or size it carries applies to the whole
 * tile, including the clipped fill and the border.
 */
@Composable
internal fun QuickTile(
    icon: ImageVector,
    label: String,
    count: Int?,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The remembered source is shared by hoverable and clickable, so the hover state read here
    // drives the tint and border across recompositions.
    val source = remember { MutableInteractionSource() }
    // Hover comes only from the hoverable modifier on this same source, and reading it as state
    // recomposes the tile on each pointer enter and exit.
    val hovered by source.collectIsHoveredAsState()
    // Clip comes first so the fill follows the control shape; the ripple is passed as null,
    // leaving hover colours as the only feedback.
    Column(
        modifier
            .clip(AdShapes.control)
            .background(if (hovered) AdColors.text.copy(alpha = .08f) else AdColors.text.copy(alpha = .035f))
            .border(1.dp, if (hovered) AdColors.accent.copy(alpha = .40f) else Color.Transparent, AdShapes.control)
            .hoverable(source)
            .clickable(source, null, onClick = onClick)
            .padding(Space.m),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The icon has no content description because the label names the tile.
        Icon(icon, null, Modifier.size(18.dp), tint = AdColors.sage)
        // The label is held to one line so tiles placed side by side keep matching heights.
        Text(label, maxLines = 1, style = AdType.title)
        // A null count shows "Open" instead of a number, while zero still shows "0", so only a
        // missing count switches the tile to a plain entry.
        Text(count?.toString() ?: "Open", style = AdType.secondary)
    }
}
