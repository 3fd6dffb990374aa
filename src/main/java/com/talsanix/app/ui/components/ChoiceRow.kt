/*
 * Draws a row of pill-shaped options inside one rounded, bordered track. Each option is a
 * clickable Text whose background and colour depend on whether its value equals the selected one.
 * Only clicks on inactive options reach onSelect, so the caller owns the selection and must pass
 * the new value back.
 */
package com.talsanix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType

/**
 * Segmented pills, one per option (value to label); the [selected] one is filled with the accent.
 * A click on another calls [onSelect] with its value.
 */
@Composable
fun <T> ChoiceRow(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    // The track is clipped and filled before the scroll, so the rounded frame stays put while the
    // options scroll inside it.
    Row(
        Modifier
            .clip(AdShapes.pill)
            .background(AdColors.surfaceRaised)
            .border(1.dp, AdColors.border, AdShapes.pill)
            // Options wider than the room scroll instead of being cut off.
            .horizontalScroll(rememberScrollState())
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Options are drawn in list order. Duplicate values would all show as active together.
        options.forEach { (value, label) ->
            val active = value == selected
            Text(
                label,
                Modifier
                    .clip(AdShapes.pill)
                    .background(if (active) AdColors.accent else Color.Transparent)
                    .clickable(role = Role.Tab) { if (!active) onSelect(value) }
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                style = AdType.button.copy(fontSize = 13.sp),
                color = if (active) AdColors.onAccent else AdColors.textMuted,
                maxLines = 1,
            )
        }
    }
}
