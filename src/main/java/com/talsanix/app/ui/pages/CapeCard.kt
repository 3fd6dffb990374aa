/*
 * Renders one cape as a clickable card. It asks rememberCapeFile for the texture file and shows a
 * placeholder, an error line or the CapeFront image in a fixed-height box, with the cape name
 * below. The card does not track selection: the caller passes active and reacts to onClick. The
 * figure height reuses the skin figure size, so a cape card's figure area matches it.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextOverflow
import com.talsanix.app.state.AppController
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.core.skin.OnlineCape

/**
 * One selectable cape in the list. When active it gets the accent fill and border, otherwise a
 * panel fill with a half-transparent border.
 */
@Composable
internal fun CapeCard(
    app: AppController,
    cape: OnlineCape,
    active: Boolean,
    onClick: () -> Unit,
) {
    // This is null until the background load finishes. After that it is a Result that holds either
    // the texture path or the failure.
    val file = rememberCapeFile(app, cape)
    // Clipping comes first so the fill and click ripple follow the rounded shape. Padding comes
    // after clickable so the padded area is also tappable.
    Column(
        Modifier
            .clip(AdShapes.control)
            .background(if (active) AdColors.accentSoft else AdColors.panel)
            .border(
                1.dp,
                if (active) AdColors.accent else AdColors.border.copy(alpha = 0.5f),
                AdShapes.control,
            )
            .clickable(onClick = onClick)
            .padding(Space.s),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The fixed height keeps every card the same size whether it shows the placeholder, the
        // error text or the cape.
        Box(
            Modifier
                .fillMaxWidth()
                .height(FIGURE_HEIGHT),
            contentAlignment = Alignment.Center,
        ) {
            // No result yet means the cape is still loading; a failed result is an unusable cape.
            val capePath = file?.getOrNull()
            when {
                file == null -> Text("…", style = AdType.secondary)
                // getOrNull turns a failed Result into null. Because file == null is tested first,
                // this branch only sees loads that finished and failed.
                capePath == null -> Text("Not a valid cape", style = AdType.secondary)
                else -> CapeFront(
                    capePath,
                    Modifier
                        .fillMaxSize()
                        .padding(Space.m),
                )
            }
        }
        // Kept to one line so a long name cannot make this card taller than its neighbours.
        Text(
            cape.name,
            style = AdType.secondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Height of the figure area in a cape card.
 */
private val FIGURE_HEIGHT = SKIN_FIGURE_SIZE
