/*
 * Lays its content out in a column on a strong panel background with a shadow, a one-pixel border
 * and even gaps between children.
 */
package com.talsanix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.Elevation
import com.talsanix.app.ui.Space

/** A raised, nearly opaque card for content that stands alone over the backdrop. */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    padding: Dp = Space.xl,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The shadow comes before the clip so it isn't clipped away. The border is drawn on top of the
    // background, and the padding sits inside the border.
    Column(
        modifier
            .shadow(Elevation.raised, AdShapes.card)
            .clip(AdShapes.card)
            .background(AdColors.panelStrong)
            .border(1.dp, AdColors.border, AdShapes.card)
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(Space.m),
        content = content,
    )
}
