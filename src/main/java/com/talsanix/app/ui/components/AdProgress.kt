/*
 * Draws a thin accent bar, showing a fixed fraction when given a number and an endless sweep when
 * given null.
 */
package com.talsanix.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdShapes

/** A thin accent progress bar; a null [progress] runs the indeterminate sweep. */
@Composable
fun AdProgress(progress: Float?, modifier: Modifier = Modifier) {
    // Both branches share this 4dp full-width bar, with a pill clip so its ends are round.
    val bar = modifier.fillMaxWidth().height(4.dp).clip(AdShapes.pill)
    val track = AdColors.accent.copy(alpha = 0.2f)
    if (progress != null) {
        // Values outside 0 to 1 are clamped, so 1.3 draws a full bar and -0.2 an empty one.
        LinearProgressIndicator(progress.coerceIn(0f, 1f), bar, color = AdColors.accent, backgroundColor = track)
    } else {
        LinearProgressIndicator(bar, color = AdColors.accent, backgroundColor = track)
    }
}
