/*
 * Turns a skin texture into a 16x32 front-view image, cached per path string. load checks the
 * cache, decodes the file, chooses slim arms when the detected model's name is ALEX, and calls
 * render, which copies texture regions onto fixed output spots, overlay layers last so they cover
 * the base.
 */
package com.talsanix.app.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.talsanix.core.skin.SkinFiles
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO

/** CPU front-view skin render for [SkinFigure]. The render cache is guarded by a lock. */
object SkinFront {
    const val WIDTH = 16
    const val HEIGHT = 32

    /**
     * Access order makes each lookup a write, so reads take the lock too; past 160 entries the
     * least recently used one is dropped.
     */
    private val cache = object : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 160
    }

    fun load(path: Path): ImageBitmap? {
        val key = path.toString()
        synchronized(cache) { cache[key] }?.let { return it }
        // Read errors and unrecognised formats give null, which is not cached, so later calls
        // retry.
        val image = runCatching { ImageIO.read(path.toFile()) }.getOrNull() ?: return null
        val bitmap = render(image, SkinFiles.detectModel(image).name == "ALEX").toComposeImageBitmap()
        synchronized(cache) { cache[key] = bitmap }
        return bitmap
    }

    fun render(skin: BufferedImage, slim: Boolean): BufferedImage {
        val out = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics()
        // Textures 64 tall have separate left limbs and overlay regions; 32-tall ones mirror the
        // right limbs instead.
        val modern = skin.height >= 64
        val armW = if (slim) 3 else 4
        fun part(u: Int, v: Int, w: Int, h: Int, x: Int, y: Int, mirror: Boolean = false) {
            // Skip source rectangles that lie outside the texture.
            if (u + w > skin.width || v + h > skin.height) return
            val src = skin.getSubimage(u, v, w, h)
            if (mirror) {
                // Sends source column 0 to x+w, flipping the region within the same span.
                val tx = AffineTransform(-1.0, 0.0, 0.0, 1.0, (x + w).toDouble(), y.toDouble())
                g.drawImage(src, tx, null)
            } else {
                g.drawImage(src, x, y, null)
            }
        }
        part(8, 8, 8, 8, 4, 0)
        part(20, 20, 8, 12, 4, 8)
        // With slim 3-wide arms this starts at x=1, leaving column 0 empty.
        part(44, 20, armW, 12, 4 - armW, 8)
        if (modern) part(36, 52, armW, 12, 12, 8) else part(44, 20, armW, 12, 12, 8, mirror = true)
        part(4, 20, 4, 12, 4, 20)
        if (modern) part(20, 52, 4, 12, 8, 20) else part(4, 20, 4, 12, 8, 20, mirror = true)
        part(40, 8, 8, 8, 4, 0)
        if (modern) {
            part(20, 36, 8, 12, 4, 8)
            part(44, 36, armW, 12, 4 - armW, 8)
            part(52, 52, armW, 12, 12, 8)
            part(4, 36, 4, 12, 4, 20)
            part(4, 52, 4, 12, 8, 20)
        }
        g.dispose()
        return out
    }
}
