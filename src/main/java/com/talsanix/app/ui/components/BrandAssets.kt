package com.talsanix.app.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import java.awt.image.BufferedImage

import javax.imageio.ImageIO

/**
 * Fireout brand assets.
 *
 * Two SVG treatments:
 *   - **full** — the emblem used above [SmallThreshold].
 *   - **small** — the lighter silhouette, used at or below [SmallThreshold].
 *
 * The window/taskbar icon is a ramp of PNGs, one per size in [ICON_SIZES].
 */
object BrandAssets {

    const val EMBLEM = "branding/fireout-emblem.svg"
    const val EMBLEM_SMALL = "branding/fireout-emblem-small.svg"

    /**
     * windowIcons keeps this smallest-to-largest order.
     */
    private val ICON_SIZES = listOf(16, 24, 32, 48, 64, 128, 256)

    /** At or below this size the small silhouette renders. */
    val SmallThreshold: Dp = 24.dp

    /**
     * For example, size 32 gives "branding/fireout-icon-dark-32.png".
     */
    fun iconPath(size: Int): String = "branding/fireout-icon-dark-$size.png"

    /** Every icon size that could be loaded; missing or unreadable ones are skipped. */
    fun windowIcons(): List<BufferedImage> = ICON_SIZES.mapNotNull(this::loadIcon)

    /**
     * A missing resource yields null and a read failure is caught, so any unavailable size drops
     * out of windowIcons instead of throwing.
     */
    fun loadIcon(size: Int): BufferedImage? = runCatching {
        BrandAssets::class.java.classLoader
            .getResourceAsStream(iconPath(size))
            ?.use { ImageIO.read(it) }
    }.getOrNull()

}
