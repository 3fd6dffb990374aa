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
 * @param ember optional glow color, or null for none
 */
data class Scene(
    val id: String,
    val name: String,
    val theme: ThemeId,
    val sky: List<Color>,
    val sun: Color?,
    val sunAt: Offset,
    val fog: Color,
    val ridges: List<Ridge>,
    val water: Color? = null,
    val stars: Boolean = false,
    val clouds: Color? = Color.White,
    val ember: Color? = null,
    val seed: Int = 7,
    /** The backdrop image this scene renders from, or null for none. */
    val image: String? = null,
)
