/*
 * Renders one cell of a lazy grid of screenshots: a 16:9 thumbnail box, the shot's modification
 * time and its profile name. The class holds the list the grid indexes into, a shared mutable
 * state and a date formatter. Clicking a cell writes that shot into the shared state.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.components.rememberFileImage
import java.time.Instant
import java.time.format.DateTimeFormatter

private class GalleryItemContent(
    private val items: List<Shot>,
    private val open: MutableState<Shot?>,
    private val format: DateTimeFormatter,
) {
    @Composable
private fun LazyGridItemScope.Item(index: Int) {
    // Index must lie in 0 until items.size, or the list access throws.
    val shot = items[index]
    // Thumbnail loaded from the screenshot file, sized with 400 as the limit.
    val thumb by rememberFileImage(shot.path, 400)

    // Clipping before clickable keeps the click ripple inside the control shape.
    Column(
        modifier =
            Modifier.clip(AdShapes.control).clickable { open.value = shot },
    ) {
        // The box keeps its 16:9 slot and raised background even without a thumbnail, so every
        // cell has the same height; a width of 320 gives 180.
        Box(
            modifier =
                Modifier.fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(AdShapes.control)
                    .background(AdColors.surfaceRaised),
            contentAlignment = Alignment.TopStart,
        ) {
            // While thumb is null, only the empty background shows.
            thumb?.let {
                // Crop fills the whole box, trimming the edges of images with another ratio.
                Image(
                    bitmap = it,
                    contentDescription = shot.path.fileName.toString(),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // The modified value is read as epoch milliseconds.
        Text(
            text = format.format(Instant.ofEpochMilli(shot.modified)),
            modifier = Modifier.padding(top = 6.dp),
            style = AdType.secondary.copy(color = AdColors.text),
        )
        // A single ellipsized line stops long profile names from making the cell taller.
        Text(
            text = shot.profile,
            style = AdType.secondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
}
