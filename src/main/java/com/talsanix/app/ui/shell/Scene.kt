package com.talsanix.app.ui.shell

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.talsanix.app.ui.ThemeId

/**
 * Everything needed to draw one scene.
 *
 * @param sky   gradient stops, top to bottom
 * @param stars whether the sky gets a star field
 * @param clouds cloud color, or null for a clear sky
 * @param sunColor sun (or moon) disc colour, or null for none; [sun] is its place as fractions of the size
 * @param lava  optional glow color along the bottom, or null for none
 */
data class Scene(
    val id: String,
    val name: String,
    val theme: ThemeId,
    val sky: List<Color>,
    val sunColor: Color?,
    val sun: Offset,
    val haze: Color,
    val ridges: List<Ridge>,
    val water: Color? = null,
    val stars: Boolean = false,
    val clouds: Color? = Color.White,
    val moon: Color? = null,
    val lava: Color? = null,
    val seed: Int = 7,
    /** The backdrop image this scene renders from, or null for none. */
    val image: String? = null,
)
