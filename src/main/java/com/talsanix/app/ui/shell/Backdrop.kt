/*
 * Draws a full-screen layered background: a scene picture or user image, optional drifting clouds,
 * then darkening overlays. Both images are built off the main thread at a size rounded up to STEP
 * and scaled to the canvas when drawn. A coroutine loop advances a drift fraction that slides the
 * cloud layer sideways. loadCover and cover read an image file and scale it to fill a target size,
 * centring and cropping any overflow.
 */
package com.talsanix.app.ui.shell

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import com.talsanix.app.ui.AdColors
import com.talsanix.core.model.AppearanceSettings

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

import kotlin.math.max

private const val STEP = 128

private const val FRAME_MS = 66L

private const val CLOUD_CYCLE_MS = 240_000f

private const val OVERLAY_DARKEST = 0.66f

private const val OVERLAY_RANGE = 0.60f

private const val CONTENT_DIM = 0.32f

@Composable
fun Backdrop(
    appearance: AppearanceSettings,
    modifier: Modifier = Modifier,
    emphasis: Float = 1f,
) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Render size is rounded up to the next multiple of STEP so small resizes reuse the same images.
        val w = (constraints.maxWidth / STEP + 1) * STEP
        // Even an exact multiple moves up, so a width of 1024 becomes 1152, while 1000 becomes
        // 1024.
        val h = (constraints.maxHeight / STEP + 1) * STEP
        val usesImage = appearance.scene == SceneIds.CUSTOM ||
                appearance.scene == SceneIds.SCREENSHOT
        val scene = Scenes.byId(appearance.scene)

        // Restarts whenever scene, path or render size changes and stays null until the first
        // result, so the Canvas paints plain base colour meanwhile. A missing path or unreadable
        // file falls back to the generated scene.
        val background by produceState<ImageBitmap?>(null, appearance.scene, appearance.customBackgroundPath, w, h) {
            value = withContext(Dispatchers.Default) {
                val path = appearance.customBackgroundPath
                val image = if (usesImage && path != null) loadCover(File(path), w, h) else null
                image ?: SceneRenderer.render(scene, w, h)
            }
        }
        // Image-based scenes get no cloud layer, and a null value here also turns the animation
        // off.
        val clouds by produceState<ImageBitmap?>(null, appearance.scene, w, h, usesImage) {
            value = if (usesImage) null else withContext(Dispatchers.Default) {
                SceneRenderer.clouds(scene, w, h)
            }
        }
        val animate = appearance.animatedBackground && !appearance.reduceMotion && clouds != null
        var drift by remember { mutableFloatStateOf(0f) }
        if (animate) {
            // Runs only while animate is true, because leaving this branch cancels the effect.
            // Each frame adds 66 / 240000 ≈ 0.000275, so one full drift cycle lasts about four
            // minutes.
            LaunchedEffect(Unit) {
                while (isActive) {
                    delay(FRAME_MS)
                    drift = (drift + FRAME_MS / CLOUD_CYCLE_MS) % 1f
                }
            }
        }

        // Example: brightness 0.5 with emphasis 1 gives 0.66 − 0.30 = 0.36, and emphasis 0 adds
        // 0.32 to reach 0.68. The result is clamped to 0.05..0.92.
        val overlay = (OVERLAY_DARKEST - appearance.backgroundBrightness * OVERLAY_RANGE +
                (1f - emphasis) * CONTENT_DIM).coerceIn(0.05f, 0.92f)
        val base = AdColors.background
        Canvas(Modifier.fillMaxSize()) {
            val img = background
            // The extra pixel in each dimension covers fractional canvas sizes so no edge strip is
            // left undrawn.
            if (img == null) drawRect(base)
            else drawImage(img, dstSize = IntSize(size.width.toInt() + 1, size.height.toInt() + 1))

            // Over a cycle the layer shifts left by up to half its own width. Offset and size are
            // both scaled by canvas size over render size to match the stretched background.
            clouds?.let { c ->
                val offset = -(drift * c.width / 2)
                val dst = IntSize(
                    (c.width * size.width / w).toInt(),
                    (c.height * size.height / h).toInt(),
                )
                drawImage(c, dstOffset = IntOffset((offset * size.width / w).toInt(), 0), dstSize = dst)
            }
            // After the flat overlay come three gradients: a radial vignette, a left band over 35%
            // of the width and a bottom band over the lower 40%.
            drawRect(base.copy(alpha = overlay))
            drawRect(
                Brush.radialGradient(
                    listOf(Color.Transparent, base.copy(alpha = 0.42f)),
                    center = Offset(size.width * 0.6f, size.height * 0.4f),
                    radius = max(size.width, size.height) * 0.8f,
                ),
            )
            drawRect(
                Brush.horizontalGradient(listOf(base.copy(alpha = 0.55f), Color.Transparent), endX = size.width * 0.35f),
                size = Size(size.width * 0.35f, size.height),
            )
            drawRect(
                Brush.verticalGradient(
                    listOf(Color.Transparent, base.copy(alpha = 0.5f)),
                    startY = size.height * 0.6f,
                    endY = size.height,
                ),
                topLeft = Offset(0f, size.height * 0.6f),
                size = Size(size.width, size.height * 0.4f),
            )
        }
    }
}

/**
 * Returns null if reading throws or ImageIO finds no decoder for the file.
 */
fun loadCover(file: File, w: Int, h: Int): ImageBitmap? =
    runCatching { ImageIO.read(file) }.getOrNull()?.let { cover(it, w, h) }

fun cover(source: BufferedImage, w: Int, h: Int): ImageBitmap {
    // Taking the larger ratio makes the image cover both dimensions. For example, 800×600 into
    // 1024×1024 gives scale 1.707, so sw is 1365, sh is 1024, and the image is drawn at x −170.
    val scale = max(w / source.width.toDouble(), h / source.height.toDouble())
    val sw = (source.width * scale).toInt()
    val sh = (source.height * scale).toInt()
    // The RGB type has no alpha, so any transparency in the source is lost.
    val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = out.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
    g.drawImage(source, (w - sw) / 2, (h - sh) / 2, sw, sh, null)
    g.dispose()
    return out.toComposeImageBitmap()
}
