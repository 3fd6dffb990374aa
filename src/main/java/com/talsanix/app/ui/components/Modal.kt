/*
 * Draws a full-size dimmed scrim with a centred card column on top. Clicking the scrim closes the
 * dialog. The card has its own clickable, which takes clicks on the card so they don't reach the
 * scrim.
 */
package com.talsanix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.Elevation

/**
 * A dialog over a scrim that fills the space it is drawn in. A click on the scrim calls [onClose];
 * clicks on the card itself go nowhere.
 */
@Composable
fun Modal(
    onClose: () -> Unit,
    width: Dp = 520.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Fills the space it is given, not the window, so it covers only the area it is placed in. The
    // scrim's click has no ripple.
    Box(
        Modifier
            .fillMaxSize()
            .background(AdColors.scrim)
            .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // The outer padding keeps a 24dp margin to the scrim. The width is at most the given width
        // and fills less room when the space is narrower. Its clickable is there so that clicks on
        // the card don't reach onClose.
        Column(
            Modifier
                .padding(24.dp)
                .widthIn(max = width)
                .fillMaxWidth()
                .shadow(Elevation.overlay, AdShapes.card)
                .clip(AdShapes.card)
                .background(AdColors.surface)
                .border(1.dp, AdColors.border, AdShapes.card)
                .clickable(remember { MutableInteractionSource() }, indication = null, onClick = EmptyModalAction)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}
