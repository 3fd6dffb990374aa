/*
 * Renders every scene into a small bitmap and checks its size, then compares pixel lists to show
 * that particular scene fields reach the picture. pixels flattens the image row by row into ARGB
 * ints (160×90 gives 14,400 values), so two renders differ if any single pixel differs. Clearing
 * one field at a time (lava, sunColor, floatingIslands) shows that part is drawn. Rendering the
 * same scene twice shows the output is fixed by the scene.
 */
package com.talsanix.app.ui.shell

import androidx.compose.ui.graphics.toAwtImage
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SceneRendererTest {

    private fun pixels(scene: Scene): List<Int> {
        val image = SceneRenderer.render(scene, W, H).toAwtImage()
        return (0 until H).flatMap { y -> (0 until W).map { x -> image.getRGB(x, y) } }
    }

    @Test
    fun everySceneRendersAndPaintedOnesDrawWhatTheirSceneSets() {
        Scenes.all.forEach { scene ->
            val bitmap = SceneRenderer.render(scene, W, H)
            // scene.id labels the failure, so a scene that renders at the wrong size can be named.
            assertEquals(W to H, bitmap.width to bitmap.height, scene.id)
        }
        // The lava glow, the sun and the floating islands are each drawn from the scene's own values.
        val wastes = Scenes.byId("crimson-wastes")
        assertTrue(pixels(wastes) != pixels(wastes.copy(lava = null)), "lava glow")
        val valley = Scenes.byId("verdant-valley")
        assertTrue(pixels(valley) != pixels(valley.copy(sunColor = null)), "sun")
        val isles = Scenes.byId("outer-isles")
        // Every ridge has floatingIslands turned off, so only the island drawing can account for a
        // difference.
        val solid = isles.copy(ridges = isles.ridges.map { it.copy(floatingIslands = false) })
        assertTrue(pixels(isles) != pixels(solid), "floating islands")
        // The same seed paints the same picture every time.
        assertEquals(pixels(valley), pixels(valley))
    }

    private companion object {
        const val W = 160
        const val H = 90
    }
}
