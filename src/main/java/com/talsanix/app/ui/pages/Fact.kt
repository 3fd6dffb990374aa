/*
 * A compact clickable chip that shows an icon beside an uppercased label and a one-line value.
 * Hover comes from an interaction source that is remembered across recompositions and read as
 * Compose state, and it changes only the background alpha. The caller supplies the click action;
 * the chip holds no other state.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space

// One labelled stat chip with an icon, a hover highlight and a click handler.
@Composable
internal fun Fact(
    icon: ImageVector,
    label: String,
    value: String,
    onClick: () -> Unit,
) {
    // One source feeds both hoverable and clickable, so the hovered flag also reflects pointer
    // hover over the click target; with the indication set to null there is no ripple, and the
    // background tint is the only feedback.
    val interactionSource = remember { MutableInteractionSource() }
    // collectIsHoveredAsState turns pointer enter and exit events into state, so every hover
    // change recomposes the chip with the new tint.
    val hovered by interactionSource.collectIsHoveredAsState()
    // The background brightens slightly while hovered.
    Row(
        modifier = Modifier
            .clip(AdShapes.control)
            .background(AdColors.text.copy(alpha = if (hovered) 0.08f else 0.04f))
            .hoverable(interactionSource)
            .clickable(interactionSource, null, onClick = onClick)
            .padding(horizontal = Space.m, vertical = Space.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null because the label text next to the icon already names the
        // fact.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = AdColors.sage,
        )
        // This gap separates the icon from the text column, which starts each line at the same
        // edge.
        Spacer(Modifier.width(Space.s))
        Column(horizontalAlignment = Alignment.Start) {
            // The label uses 90% of the standard label size, so a 12sp label becomes 10.8sp and
            // reads smaller than the title-styled value below it.
            Text(
                label.uppercase(),
                style = AdType.label.copy(fontSize = AdType.label.fontSize * 0.9f),
            )
            // Capped at one line so long values keep every chip the same height.
            Text(
                value,
                maxLines = 1,
                style = AdType.title,
            )
        }
    }
}
