package com.talsanix.app.ui.components

import androidx.compose.ui.graphics.Color

/** Accumulates one textured quad per visible skin texel of the boxes added to it. */
internal class ModelBuilder {
    val quads: List<Quad> = mutableListOf()

    fun box(b: Cuboid, t: SkinLayer) {
        // An overlay layer without a texture adds nothing, while a base layer without one still
        // draws in neutral colors.
        if (t.overlay && t.texture == null) return // no overlay layer
        val x0 = b.x - t.inflate
        val y0 = b.y - t.inflate
        val z0 = b.z - t.inflate
        // Per-axis scale that grows the box by the layer's inflate on every side.
        val sx = (b.w + t.inflate * 2) / b.w
        val sy = (b.h + t.inflate * 2) / b.h
        val sz = (b.d + t.inflate * 2) / b.d
        // Top edge of the inflated box. For example, h = 8 and inflate 0.5 give sy = 9/8 and top =
        // y0 + 9.
        val top = y0 + b.h * sy
        val u = b.u
        val v = b.v
        val w = b.w
        val h = b.h
        val d = b.d

        // With flipZ the front and back texture regions trade places.
        val frontU = if (t.flipZ) u + d + w + d else u + d
        val backU = if (t.flipZ) u + d else u + d + w + d

        // corner(i, j) maps fractional face coordinates (i across, j down) to a model-space point.
        face(t, w, h, frontU, v + d, floatArrayOf(0f, 0f, 1f)) { i, j -> floatArrayOf(x0 + i * sx, top - j * sy, z0 + d * sz) }
        // The back face sits at z0 and runs x from the far edge, so it is mirrored against the
        // front.
        face(t, w, h, backU, v + d, floatArrayOf(0f, 0f, -1f)) { i, j -> floatArrayOf(x0 + (w - i) * sx, top - j * sy, z0) }
        face(t, d, h, u, v + d, floatArrayOf(-1f, 0f, 0f)) { i, j -> floatArrayOf(x0, top - j * sy, z0 + i * sz) }
        face(t, d, h, u + d + w, v + d, floatArrayOf(1f, 0f, 0f)) { i, j -> floatArrayOf(x0 + w * sx, top - j * sy, z0 + (d - i) * sz) }
        face(t, w, d, u + d, v, floatArrayOf(0f, 1f, 0f)) { i, j -> floatArrayOf(x0 + i * sx, top, z0 + j * sz) }
        face(t, w, d, u + d + w, v, floatArrayOf(0f, -1f, 0f)) { i, j -> floatArrayOf(x0 + i * sx, y0, z0 + j * sz) }
    }

    private fun face(t: SkinLayer, cols: Int, rows: Int, u0: Int, v0: Int, normal: FloatArray, corner: (Float, Float) -> FloatArray) {
        for (j in 0 until rows) for (i in 0 until cols) {
            val color = texel(t, u0 + i, v0 + j) ?: continue
            // Corners go around the texel in order, so every quad keeps the same winding.
            val corners = arrayOf(
                corner(i.toFloat(), j.toFloat()), corner(i + 1f, j.toFloat()),
                corner(i + 1f, j + 1f), corner(i.toFloat(), j + 1f),
            )
            (quads as MutableList<Quad>).add(Quad(corners, normal, color))
        }
    }

    /** Return the skin pixel at texture coord (tu, tv) for this layer, or null for an overlay texel that
     *  lies outside the texture or is nearly transparent (so the base layer shows through). */
    private fun texel(t: SkinLayer, tu: Int, tv: Int): Color? {
        val img = t.texture
        // Texel coords are scaled to pixels. With scale 2, texel (3, 4) reads pixel (6, 8).
        val px = tu * t.scale
        val py = tv * t.scale
        val argb = if (img != null && px in 0 until img.width && py in 0 until img.height) img.getRGB(px, py) else 0
        return when {
            img == null -> neutral(t.part)             // no skin loaded — neutral part color
            px !in 0 until img.width || py !in 0 until img.height -> if (t.overlay) null else neutral(t.part)
            // Overlay texels with alpha under 16 are dropped, and every kept texel is made fully
            // opaque.
            t.overlay && (argb ushr 24) < 16 -> null         // transparent — fall through to the base layer
            else -> Color(argb or (0xFF shl 24))
        }
    }
}
