package com.talsanix.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp

import com.talsanix.app.ui.AdColors

import java.io.File
import java.util.Locale

import javax.imageio.ImageIO

/** Laadt een afbeelding van schijf; null als er geen pad is of het bestand niet leesbaar is. */
private fun loadBitmap(path: String?): ImageBitmap? =
    path?.let {
        // Read errors become null, as does a format ImageIO does not recognise, so the caller
        // falls back to the letter tile.
        runCatching {
            val img = ImageIO.read(File(it)) ?: return@runCatching null
            img.toComposeImageBitmap()
        }.getOrNull()
    }

/**
 * Rendert het hoofd (8x8 gezicht plus hoed-overlay) uit een
 * Minecraft-skin op schijf, pixel-scherp (nearest-neighbor). Valt terug op een
 * kleur-tegel met de eerste letter van de naam wanneer er geen skin is.
 */
@Composable
fun PlayerHead(skinPath: String?, name: String, size: Dp, revision: Int = 0) {
    // remember voorkomt het bestand bij elke recompositie te lezen; revision forceert opnieuw lezen van hetzelfde pad.
    val skin = remember(skinPath, revision) { loadBitmap(skinPath) }
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size / 4))
            .background(AdColors.accentSoft),
        contentAlignment = Alignment.Center,
    ) {
        if (skin == null) {
            // Locale.ROOT keeps the uppercase letter the same on every device locale. An empty
            // name shows no letter.
            Text(
                name.take(1).uppercase(Locale.ROOT),
                color = AdColors.text,
                fontSize = (size.value * 0.45f).sp,
                fontWeight = FontWeight.Bold,
            )
        } else {
            Canvas(modifier = Modifier.size(size)) {
                // The target size is in whole pixels, so the float canvas size is truncated. For
                // example, 48.0 x 48.0 gives 48 x 48, which draws each skin pixel as a 6 x 6
                // block.
                val dst = IntSize(this.size.width.toInt(), this.size.height.toInt())
                // Basis: Gezicht 8x8 (x=8, y=8). Hoed/laag: 8x8 (x=40, y=8).
                drawImage(skin, srcOffset = IntOffset(8, 8), srcSize = IntSize(8, 8), dstSize = dst, filterQuality = FilterQuality.None)
                // Drawn after the face, over the same target, so the hat layer's transparent
                // pixels let the face show through; swapping the two calls would hide the hat.
                drawImage(skin, srcOffset = IntOffset(40, 8), srcSize = IntSize(8, 8), dstSize = dst, filterQuality = FilterQuality.None)
            }
        }
    }
}
