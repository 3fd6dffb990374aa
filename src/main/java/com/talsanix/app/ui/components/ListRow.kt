/*
 * Draws a full-width clickable list row whose background shows selection or hover. Its own
 * interaction source tracks hover. The content lambda runs in the row's scope, so callers can use
 * weight on children.
 */
package com.talsanix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color

import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.States

/** A full-width clickable row of a list; the [selected] one has the soft accent fill. */
@Composable
fun ListRow(selected: Boolean, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // Remembered so the hover state lasts across recompositions. It is passed to both hoverable
    // and clickable.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Row(
        Modifier
            .fillMaxWidth()
            .clip(AdShapes.control)
            .background(
                when {
                    // Selection wins, so hovering a selected row keeps the soft accent rather than
                    // the hover overlay.
                    selected -> AdColors.accentSoft
                    hovered -> Color.White.copy(alpha = States.HOVER_OVERLAY)
                    else -> Color.Transparent
                },
            )
            .hoverable(interaction)
            .clickable(interaction, indication = null, onClick = onClick)
            .padding(horizontal = Space.m, vertical = Space.s),
        horizontalArrangement = Arrangement.spacedBy(Space.s),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
