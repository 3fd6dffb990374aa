/*
 * Draws the notifications tray as a fixed-width card, at most 480dp tall, that holds every item of
 * app.notifications. A lazy column renders the items. Each row is keyed by the item's id and typed
 * by its kind, through helpers built from the same list, so rows keep their identity as items
 * change. An empty click action on the tray stops clicks inside it from passing through.
 */
package com.talsanix.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp

import com.talsanix.app.state.AppController
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Elevation
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.EmptyModalAction

/** The notifications tray: every notice, newest first, or "Nothing yet.". */
@Composable
fun NotificationsPanel(app: AppController, modifier: Modifier) {
    // The count, key, content type and item content all take this same list, so their indices line
    // up.
    val items = app.notifications.items
    // Modifier order matters here. shadow comes before clip, so the shadow is drawn outside the
    // clipped card. border comes after background, so the outline is drawn on top of the fill.
    Column(
        modifier
            .width(360.dp)
            .heightIn(max = 480.dp)
            .shadow(Elevation.overlay, AdShapes.card)
            .clip(AdShapes.card)
            .background(AdColors.panelStrong)
            .border(1.dp, AdColors.border, AdShapes.card)
            // Clicks inside the tray stay here instead of reaching the scrim that closes it.
            .clickable(remember { MutableInteractionSource() }, indication = null, onClick = EmptyModalAction)
            .padding(Space.l),
        verticalArrangement = Arrangement.spacedBy(Space.m),
    ) {
        Text("Notifications", style = AdType.section)
        // An empty list shows a line of text instead of an empty lazy column.
        if (items.isEmpty()) {
            Text("Nothing yet.", style = AdType.secondary)
        } else {
            // The heightIn bound on the tray limits this column, so a long list scrolls inside the
            // card instead of growing it.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(Space.s)) {
                items(
                    count = items.size,
                    key = NotificationsItemKey(items) { id },
                    contentType = NotificationsContentType(items) { kind },
                    itemContent = NotificationsItemContent(items),
                )
            }
        }
    }
}
