package com.talsanix.app.ui.shell

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random

/**
 * Paints a [Scene] into a bitmap: a side-on panorama of ridges built from integer
 * blocks, so the image keeps the pixel-art look and the result is deterministic for
 * a given seed. Scenes with an image show that image instead.
 */
object SceneRenderer {

    /** Blocks across the width; sets the size of the world's features. */
    private const val BLOCKS_ACROSS = 160f

    private const val CLOUDS = 18
    private const val MAX_HAZE = 0.38f
    private const val TREE_CHANCE = 0.11f
    private const val SNOW_LINE = 0.78f
    private const val ISLAND_LEVEL = 0.45f

    // Each photo is decoded once, on first use.
    private val photos = LinkedHashMap<String, BufferedImage?>()

    /**
     * Renders [scene] at the given size: its image if it has one that loads, otherwise
     * a scene painted from scratch.
     */
    fun render(scene: Scene, width: Int, height: Int): ImageBitmap {
        // A scene with an image name falls back to the painted scene whenever that image cannot be
        // loaded.
        return scene.image?.let { name -> photo(name, width, height) } ?: paintBlock(width, height) { drawScene(scene) }
    }

    private fun photo(resource: String, width: Int, height: Int): ImageBitmap? {
        val raw = synchronized(photos) {
            photos.getOrPut(resource) {
                // A photo that cannot be read shows the drawn scene rather than nothing.
                runCatching {
                    SceneRenderer::class.java.getResourceAsStream(resource)?.use(ImageIO::read)
                }.getOrNull()
            }
        } ?: return null
        return cover(raw, width, height)
    }

    /**
     * The clouds of [scene], from the scene's own seed — the same ones every run — drawn
     * at twice [width] and a little under half of [height].
     */
    fun clouds(scene: Scene, width: Int, height: Int): ImageBitmap? {
        val tint = scene.clouds ?: return null
        val cloud = lerp(tint, scene.sky.first(), 0.25f)
        return paintBlock(width * 2, (height * 0.45f).toInt()) {
            // The bitmap is twice the scene width, so halving it keeps blocks on the scene's
            // scale; for a width of 1280 this gives 1280 × 2 / 2 / 160 = 8, then × 1.5 = 12 px per
            // cloud block.
            val block = max(4f, size.width / 2 / BLOCKS_ACROSS) * 1.5f
            // This seed differs from the one the stars use, so clouds do not follow the same
            // random sequence.
            val rng = Random(scene.seed * 3 + 1)
            repeat(CLOUDS) {
                val x = floor(rng.nextFloat() * size.width / block) * block
                // Cloud tops fall between 10% and 80% of the strip height, snapped to the block
                // grid.
                val y = floor((0.10f + rng.nextFloat() * 0.70f) * size.height / block) * block
                // Clouds are 4 to 12 blocks long.
                val length = 4 + rng.nextInt(9)
                repeat(3) { row ->
                    val indent = if (row == 1) 0 else 1 + rng.nextInt(2)
                    drawRect(
                        color = cloud.copy(alpha = if (row == 0) 0.26f else 0.18f),
                        topLeft = Offset(x + indent * block, y + row * block),
                        size = Size((length - indent * 2).coerceAtLeast(2) * block, block),
                    )
                }
            }
        }
    }

    // Runs [block] against a fresh bitmap of the given size, at density 1.
    private fun paintBlock(width: Int, height: Int, block: DrawScope.() -> Unit): ImageBitmap {
        // Zero or negative sizes still get a 1×1 bitmap, while the drawing extent keeps the
        // requested size.
        val bitmap = ImageBitmap(max(1, width), max(1, height))
        val sink = CanvasDrawScope()
        val density = Density(1f)
        val direction = LayoutDirection.Ltr
        val context = Canvas(bitmap)
        val extent = Size(width.toFloat(), height.toFloat())
        sink.draw(density, direction, context, extent, block)
        return bitmap
    }

    private fun DrawScope.drawScene(scene: Scene) {
        val w = size.width
        val h = size.height
        // The block is never under 3 px; at a width of 1280 it is 8 px.
        val block = max(3f, w / BLOCKS_ACROSS)

        drawRect(Brush.verticalGradient(scene.sky))

        if (scene.stars) drawStars(scene, block)

        scene.sunColor?.let { drawSun(it, Offset(scene.sun.x * w, scene.sun.y * h), block) }

        val water = scene.water
        val waterLine = if (water != null) h * 0.76f else null

        scene.ridges.forEachIndexed { index, ridge ->
            // Further ridges get more haze.
            val depth = index.toFloat() / max(1, scene.ridges.size - 1)
            val fade = MAX_HAZE * (1f - depth)
            drawRidge(scene, ridge, index, block, fade, waterLine)
            // A faint fog band at the foot of each layer to separate the planes.
            val lineY = h * (ridge.base - ridge.amp * 0.2f)
            drawRect(
                Brush.verticalGradient(
                    listOf(Color.Transparent, scene.haze.copy(alpha = 0.22f * (1f - depth)), Color.Transparent),
                    lineY,
                    lineY + h * 0.18f,
                ),
                topLeft = Offset(0f, lineY),
                size = Size(w, h * 0.18f),
            )
        }

        // Water is drawn after the ridges so it covers the nearest ridge, which ends two blocks
        // below the water line.
        if (water != null && waterLine != null) drawWater(scene, water, waterLine, block)

        scene.lava?.let { glow ->
            drawRect(
                Brush.verticalGradient(listOf(Color.Transparent, glow.copy(alpha = 0.35f)), h * 0.78f, h),
                topLeft = Offset(0f, h * 0.78f),
                size = Size(w, h * 0.22f),
            )
        }
    }

    // A square disc with a soft glow and a lighter core.
    private fun DrawScope.drawSun(color: Color, at: Offset, block: Float) {
        // The disc is 14 blocks across and the glow reaches 35 blocks out.
        val r = block * 7
        drawCircle(
            Brush.radialGradient(listOf(color.copy(alpha = 0.35f), Color.Transparent), center = at, radius = r * 5),
            radius = r * 5,
            center = at,
        )
        drawRect(color, topLeft = Offset(at.x - r, at.y - r), size = Size(r * 2, r * 2))
        drawRect(Color.White.copy(alpha = 0.25f), topLeft = Offset(at.x - r + block, at.y - r + block), size = Size(r * 2 - block * 2, r * 2 - block * 2))
    }

    private fun DrawScope.drawStars(scene: Scene, block: Float) {
        // A fixed seed gives the same stars on every render, all in the top 55% of the image.
        val rng = Random(scene.seed)
        repeat(140) {
            val x = floor(rng.nextFloat() * size.width / block) * block
            val y = floor(rng.nextFloat() * size.height * 0.55f / block) * block
            drawRect(
                color = Color.White.copy(alpha = 0.25f + rng.nextFloat() * 0.5f),
                topLeft = Offset(x, y),
                size = Size(block * 0.5f, block * 0.5f),
            )
        }
    }

    private fun DrawScope.drawRidge(
        scene: Scene,
        ridge: Ridge,
        index: Int,
        block: Float,
        fade: Float,
        waterLine: Float?,
    ) {
        val w = size.width
        val h = size.height
        // Faded layers mix toward the fog colour.
        val fill = lerp(ridge.color, scene.haze, fade)
        val crest = lerp(lerp(ridge.color, Color.White, 0.18f), scene.haze, fade)
        val deep = lerp(fill, Color.Black, 0.18f)

        val noise = Noise(scene.seed * 31 + index * 7)
        // Two extra columns make sure a partial last column still reaches the right edge.
        val columns = (w / block).toInt() + 2

        // The nearest ridge stops just below the water line.
        val bottom = if (waterLine != null && index == scene.ridges.lastIndex) waterLine + block * 2 else h
        // Tree placement depends on how many draws earlier columns used. Changing the condition
        // order or the number of draws per tree moves every later tree.
        val rng = Random(scene.seed * 97 + index)

        for (c in 0 until columns) {
            val x = c * block
            // Noise steps once per column, scaled so the ridge has about [Ridge.cycles] hills across.
            val n = noise.fbm(c / (columns / ridge.cycles / 4f))
            // A higher n raises the top. Tops are snapped to whole blocks.
            val topY = floor(h * (ridge.base - ridge.amp * n) / block) * block

            if (ridge.floatingIslands) {
                // Floating islands: a cap with a dark underside.
                drawFloatingColumn(fill, x, topY, block, n, ridge)
            } else {
                // The half-pixel overlap hides seams between columns when the block size is
                // fractional.
                drawRect(Brush.verticalGradient(listOf(fill, deep), topY, bottom), Offset(x, topY), Size(block + 0.5f, bottom - topY))
                drawRect(crest, Offset(x, topY), Size(block + 0.5f, block * 0.6f))
                // Snow only appears on columns whose noise is above the snow line, and it reaches
                // further down on higher peaks.
                if (ridge.snow > 0f && n > SNOW_LINE) {
                    drawRect(lerp(crest, Color.White, 0.45f), Offset(x, topY), Size(block + 0.5f, h * ridge.snow * n))
                }
            }

            // On floating ridges, trees only stand where the island is solid.
            val land = !ridge.floatingIslands || n >= ISLAND_LEVEL
            if (ridge.trees != Trees.NONE && land && rng.nextFloat() < TREE_CHANCE) {
                drawTree(
                    ridge.trees,
                    lerp(ridge.treeTone, scene.haze, fade),
                    lerp(Color(0xFF3B2A20), scene.haze, fade),
                    x,
                    topY,
                    block,
                    rng,
                )
            }
        }
    }

    private fun DrawScope.drawFloatingColumn(fill: Color, x: Float, topY: Float, block: Float, n: Float, ridge: Ridge) {
        if (n < ISLAND_LEVEL) return // gap in the chain
        // The underside grows from zero at the cutoff as n rises.
        val depth = (n - ISLAND_LEVEL) * size.height * ridge.amp * 6
        drawRect(fill, Offset(x, topY), Size(block + 0.5f, block * 2))
        drawRect(lerp(fill, Color.Black, 0.35f), Offset(x, topY + block * 2), Size(block + 0.5f, depth))
    }

    private fun DrawScope.drawTree(kind: Trees, leaves: Color, trunk: Color, x: Float, ground: Float, block: Float, rng: Random) {
        // The height is 3 to 5 blocks. It is drawn for every kind, even the spruce that ignores
        // it, so each tree uses the same number of draws.
        val height = (3 + rng.nextInt(3)) * block
        when (kind) {
            Trees.OAK, Trees.CHERRY -> {
                drawRect(trunk, Offset(x, ground - height), Size(block, height))
                drawRect(leaves, Offset(x - block * 2, ground - height - block * 2), Size(block * 5, block * 3))
                drawRect(leaves, Offset(x - block, ground - height - block * 3), Size(block * 3, block))
            }
            Trees.SPRUCE -> {
                drawRect(trunk, Offset(x, ground - block), Size(block, block))
                var y = ground - block * 2
                var half = 2
                // The tiers are 5, 5, 3 and 3 blocks wide, then a one-block tip.
                repeat(4) { i ->
                    drawRect(leaves, Offset(x - half * block, y), Size((half * 2 + 1) * block, block * 1.5f))
                    y -= block * 1.5f
                    half = max(0, half - if (i % 2 == 0) 0 else 1)
                }
                drawRect(leaves, Offset(x, y), Size(block, block * 1.5f))
            }
            Trees.FUNGUS -> {
                drawRect(Color(0xFF6A3A2E), Offset(x, ground - height), Size(block, height))
                drawRect(leaves, Offset(x - block * 2, ground - height - block), Size(block * 5, block * 2))
            }
            Trees.CHORUS -> {
                drawRect(leaves, Offset(x, ground - height * 1.4f), Size(block, height * 1.4f))
                drawRect(leaves, Offset(x - block, ground - height), Size(block * 3, block))
            }
            else -> Unit
        }
    }

    private fun DrawScope.drawWater(scene: Scene, color: Color, top: Float, block: Float) {
        val h = size.height
        drawRect(Brush.verticalGradient(listOf(lerp(color, scene.sky.last(), 0.35f), color), top, h), Offset(0f, top), Size(size.width, h - top))
        // A handful of short highlights so still water is not a flat fill.
        val rng = Random(scene.seed + 5)
        repeat(60) {
            val y = top + rng.nextFloat() * (h - top)
            val x = floor(rng.nextFloat() * size.width / block) * block
            drawRect(Color.White.copy(alpha = 0.06f + rng.nextFloat() * 0.08f), Offset(x, y), Size(block * (2 + rng.nextInt(6)), block * 0.4f))
        }
        // A reflection below the sun's position.
        scene.sunColor?.let { sun ->
            val sx = scene.sun.x * size.width
            // Every other row is drawn. The width shrinks from 6 blocks to 1 block from row 15
            // onward.
            for (row in 0 until ((h - top) / block).toInt() step 2) {
                // The reflection narrows with depth.
                val width = block * (6 - minOf(5, row / 3))
                drawRect(sun.copy(alpha = 0.18f), Offset(sx - width / 2, top + row * block), Size(width, block * 0.6f))
            }
        }
    }

    // Smooth 1D value noise over a 256-entry lattice that wraps around.
    private class Noise(seed: Int) {
        private val values = FloatArray(256).also { v ->
            val r = Random(seed)
            for (i in v.indices) v[i] = r.nextFloat()
        }

        private fun value(x: Float): Float {
            val i = floor(x).toInt()
            val t = x - i
            // The mask also wraps negative indices, so the noise repeats every 256 units.
            val a = values[i and 255]
            val b = values[(i + 1) and 255]
            // Smoothstep easing keeps the slope continuous at the lattice points.
            val s = t * t * (3 - 2 * t)
            return a + (b - a) * s
        }

        /**
         * The amplitudes add up to about 1.031, so the sum stays near 0..1 before the clamp. A
         * factor of 2.1 keeps the octaves from lining up on the lattice.
         */
        fun fbm(x: Float): Float {
            var sum = 0f
            var amp = 0.55f
            var freq = 1f
            repeat(4) {
                sum += value(x * freq) * amp
                amp *= 0.5f
                freq *= 2.1f
            }
            // A slight sine wobble on top, clamped to 0..1.
            return (sum / 1.02f + 0.04f * sin(x * 3f)).coerceIn(0f, 1f)
        }
    }
}
