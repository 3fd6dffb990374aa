/*
 * Holds shared animation settings: three integer durations, ascending from FAST to SLOW, and two
 * cubic Bézier easing curves.
 */
package com.talsanix.app.ui.components

import androidx.compose.animation.core.CubicBezierEasing

object Motion {
    const val FAST = 120

    const val MEDIUM = 220

    const val SLOW = 320

    val emphasized = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)

    val standard = CubicBezierEasing(0.2f, 0f, 0f, 1f)
}
