/*
 * Shows a flat front view of a skin, decoded on the IO dispatcher by SkinFront and drawn centered
 * at a whole-number scale with no filtering so texels stay sharp.
 */
package com.talsanix.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lightweight 2D front-view skin render.
 *
 * The skin is decoded off the UI thread and drawn pixel-perfect at the largest integer
 * scale that fits, centered in the available space.
 */
@Composable
fun SkinFigure(path: Path?, modifier: Modifier = Modifier) {
    // Reloads whenever path changes; a null path clears the figure.
    val figure by produceState<ImageBitmap?>(null, path) {
        value = path?.let { withContext(Dispatchers.IO) { SkinFront.load(it) } }
    }
    Canvas(modifier) {
        // Draws nothing while loading or after a failed load.
        val bitmap = figure ?: return@Canvas
        // Example: a 100x150 canvas gives min(6.25, 4.69) = 4, so a 64x128 figure at offset (18,
        // 11); below 16x32 the scale stays 1 and the figure overflows.
        val scale = minOf(size.width / SkinFront.WIDTH, size.height / SkinFront.HEIGHT)
            .toInt().coerceAtLeast(1)
        val width = SkinFront.WIDTH * scale
        val height = SkinFront.HEIGHT * scale
        drawImage(
            image = bitmap,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(SkinFront.WIDTH, SkinFront.HEIGHT),
            dstOffset = IntOffset(((size.width - width) / 2).toInt(), ((size.height - height) / 2).toInt()),
            dstSize = IntSize(width, height),
            filterQuality = FilterQuality.None,
        )
    }
}
