package com.talsanix.app.ui.shell

import androidx.compose.ui.graphics.Color

/**
 * One ridge of a [Scene].
 *
 * @param base                vertical position of the ridge baseline
 * @param amp                 peak height of the ridge
 * @param cycles              how many hills span the width
 * @param snow                snowcap amount (0 = none)
 * @param floatingIslands     whether the ridge is drawn as separate floating masses
 */
data class Ridge(
    val color: Color,
    val base: Float,
    val amp: Float,
    val cycles: Float,
    val rough: Float = 0f,
    val trees: Trees = Trees.NONE,
    val treeTone: Color = Color.Unspecified,
    val snow: Float = 0f,
    val floatingIslands: Boolean = false,
)
