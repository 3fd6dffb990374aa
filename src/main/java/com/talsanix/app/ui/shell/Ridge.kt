package com.talsanix.app.ui.shell

import androidx.compose.ui.graphics.Color

/**
 * One ridge of a [Scene].
 *
 * @param base                vertical position of the ridge baseline
 * @param amplitude           peak height of the ridge
 * @param roughness           how jagged the ridge line is
 * @param snow                snowcap amount (0 = none)
 * @param floating            whether the ridge is drawn as a separate floating mass
 */
data class Ridge(
    val color: Color,
    val base: Float,
    val amplitude: Float,
    val roughness: Float,
    val trees: Trees = Trees.NONE,
    val treeColor: Color = Color.Unspecified,
    val snow: Float = 0f,
    val floating: Boolean = false,
)
