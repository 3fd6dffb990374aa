/*
 * Draws a blocky player figure on a Compose Canvas from a skin image and an optional cape image.
 * loadImage reads the files and buildModel turns them into quads through a ModelBuilder; the quad
 * list is cached until a path, the slim flag or revision changes. Drag and scroll handlers write
 * yaw, pitch and zoom into the shared camera, and each draw pass reads them to rotate the quads,
 * drop back faces and paint the rest from lowest to highest summed depth.
 */
package com.talsanix.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * These bounds fit the figure to the canvas: on a 440x380 canvas, scale is min(440/22, 380/38) =
 * 10 pixels per model unit at zoom 1.
 */
private const val MODEL_WIDTH = 22f;
private const val MODEL_HEIGHT = 38f;

/**
 * Pivot height for pitch, so tilting turns the figure about its middle rather than its feet.
 */
private const val MODEL_CENTER_Y = 16f
private const val DRAG_SPEED = 0.012f
private const val MAX_PITCH = 0.7f
private const val ZOOM_SPEED = 0.1f
private const val MIN_ZOOM = 0.6f
private const val MAX_ZOOM = 2.2f
private const val ALPHA_SHIFT = 24
private const val ALPHA_VISIBLE = 16
private const val OPAQUE = 0xFF000000.toInt()
/**
 * Base cape width; a cape twice as wide gets a sampling scale of 2.
 */
private const val CAPE_WIDTH = 64

@Composable
fun SkinViewer3D(
    skinPath: String?,
    capePath: String?,
    /** When true, render with the slim (Alex, 3px arms) model instead of Steve. */
    slim: Boolean,
    /** Changing it rebuilds the model, re-reading the skin and cape files from disk. */
    revision: Int,
    camera: ViewerCamera,
    modifier: Modifier = Modifier,
) {
    // Keyed on revision as well as the paths, so the same file paths can still be reloaded after
    // the files change.
    val quads = remember(skinPath, capePath, slim, revision) {
        buildModel(loadImage(skinPath), loadImage(capePath), slim)
    }

    Canvas(
        modifier = modifier
            .pointerInput(camera) {
                detectDragGestures { change, drag ->
                    change.consume()
                    camera.yaw += drag.x * DRAG_SPEED
                    // Yaw is left unbounded because cos and sin wrap, but pitch is clamped to ±0.7
                    // radians so the figure cannot flip over.
                    camera.pitch = (camera.pitch + drag.y * DRAG_SPEED).coerceIn(-MAX_PITCH, MAX_PITCH)
                }
            }
            .pointerInput(camera) {
                // Mouse wheel / trackpad scroll dollies the model in and out.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        if (event.type == PointerEventType.Scroll) {
                            val scrollY = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
                            // Zoom is multiplicative: a scroll of 1 turns zoom 1.0 into 0.9 and a
                            // scroll of -1 turns it into 1.1, and the result is clamped to
                            // 0.6..2.2.
                            camera.zoom = (camera.zoom * (1f - scrollY * ZOOM_SPEED)).coerceIn(MIN_ZOOM, MAX_ZOOM)
                            event.changes.forEach { it.consume() }
                        }
                    }
                }
            },
    ) {
        val cosY = cos(camera.yaw)
        val sinY = sin(camera.yaw)
        val cosP = cos(camera.pitch)
        val sinP = sin(camera.pitch)
        // Taking the smaller ratio keeps the whole figure inside the canvas whichever side is
        // tighter.
        val scale = min(size.width / MODEL_WIDTH, size.height / MODEL_HEIGHT) * camera.zoom
        val center = Offset(size.width / 2f, size.height / 2f)

        // Turns by yaw about the vertical axis first, then tilts by pitch about a horizontal axis
        // at MODEL_CENTER_Y, returning x, y and depth.
        fun rotate(point: FloatArray): FloatArray {
            val x1 = point[0] * cosY + point[2] * sinY
            val z1 = -point[0] * sinY + point[2] * cosY
            val y1 = (point[1] - MODEL_CENTER_Y) * cosP - z1 * sinP
            val z2 = (point[1] - MODEL_CENTER_Y) * sinP + z1 * cosP
            return floatArrayOf(x1, y1, z2)
        }

        // Only quads whose rotated normal faces the viewer are kept; the rest are sorted so the
        // lowest summed depth is drawn first and nearer faces paint over it.
        val ordered = quads
            .mapNotNull { quad ->
                // The normal is a direction, so shift it by the pivot that rotate() subtracts.
                val rotatedNormal = rotate(floatArrayOf(quad.normal[0], quad.normal[1] + MODEL_CENTER_Y, quad.normal[2]))
                if (rotatedNormal[2] <= 0f) return@mapNotNull null // back-face cull
                quad.corners.map { rotate(it) } to quad.color
            }
            .sortedBy { (corners, _) -> corners.sumOf { it[2].toDouble() } } // painter's algorithm

        // One Path is reset and reused for every quad instead of being allocated each time.
        val path = Path()
        ordered.forEach { (corners, color) ->
            path.reset()
            corners.forEachIndexed { index, point ->
                val screenX = center.x + point[0] * scale
                val screenY = center.y - point[1] * scale // canvas Y is down
                if (index == 0) path.moveTo(screenX, screenY) else path.lineTo(screenX, screenY)
            }
            path.close()
            drawPath(path, color)
        }
    }
}

/**
 * A null path, an unreadable file or an exception all give null; buildModel then works without
 * that image.
 */
private fun loadImage(path: String?): BufferedImage? =
    path?.let { runCatching { ImageIO.read(File(it)) }.getOrNull() }

/** Flat colour for a part that has no skin art. */
internal fun neutral(part: String): Color = when (part) {
    "arm" -> Color(0xFFA48A73)
    "body" -> Color(0xFF5E7A68)
    "head" -> Color(0xFFB59A82)
    else -> Color(0xFF3B4A55)
}

private fun buildModel(skin: BufferedImage?, cape: BufferedImage?, slim: Boolean): List<Quad> {
    val m = ModelBuilder()
    // 64x64 skins have separate left limbs and a full overlay layer; 64x32 skins don't.
    val modern = skin != null && skin.height >= 64
    val aw = if (slim) 3 else 4
    // A 64x32 skin has no separate left-limb art, so the left limbs reuse the same texture origins
    // as the right ones.
    val leftArm = if (modern) 32 to 48 else 40 to 16
    val leftLeg = if (modern) 16 to 48 else 0 to 16

    m.box(Cuboid(-4f, 24f, -4f, 8, 8, 8, 0, 0), SkinLayer("head", skin))
    m.box(Cuboid(-4f, 12f, -2f, 8, 12, 4, 16, 16), SkinLayer("body", skin))
    m.box(Cuboid(-4f - aw, 12f, -2f, aw, 12, 4, 40, 16), SkinLayer("arm", skin))
    m.box(Cuboid(4f, 12f, -2f, aw, 12, 4, leftArm.first, leftArm.second), SkinLayer("arm", skin))
    m.box(Cuboid(-4f, 0f, -2f, 4, 12, 4, 0, 16), SkinLayer("leg", skin))
    m.box(Cuboid(0f, 0f, -2f, 4, 12, 4, leftLeg.first, leftLeg.second), SkinLayer("leg", skin))

    // Hat layer.
    m.box(Cuboid(-4f, 24f, -4f, 8, 8, 8, 32, 0), SkinLayer("head", skin, 0.5f, true))

    // The overlay regions at v 32 and 48 exist only on 64-high skins, so legacy skins get just the
    // hat layer.
    if (modern) {
        val layer = SkinLayer("body", skin, 0.25f, true)
        m.box(Cuboid(-4f, 12f, -2f, 8, 12, 4, 16, 32), layer)
        m.box(Cuboid(-4f - aw, 12f, -2f, aw, 12, 4, 40, 32), layer.copy(part = "arm"))
        m.box(Cuboid(4f, 12f, -2f, aw, 12, 4, 48, 48), layer.copy(part = "arm"))
        m.box(Cuboid(-4f, 0f, -2f, 4, 12, 4, 0, 32), layer.copy(part = "leg"))
        m.box(Cuboid(0f, 0f, -2f, 4, 12, 4, 0, 48), layer.copy(part = "leg"))
    }

    // The cape scale is max(1, width / 64): a 128-wide cape gives 2, and a 32-wide one still gives
    // 1.
    if (cape != null) {
        // High-resolution capes are sampled at a multiple of the base 64px width.
        m.box(
            Cuboid(-5f, 8f, -3.2f, 10, 16, 1, 0, 0),
            SkinLayer("cape", cape, scale = max(1, cape.width / CAPE_WIDTH), flipZ = true),
        )
    }
    return m.quads
}
