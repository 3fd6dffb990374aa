package com.talsanix.app.ui

import androidx.compose.ui.unit.dp

/**
 * Shared interaction constants: hover overlay, pressed scale and disabled alpha as fractions, plus
 * the focus-ring width.
 */
object States {
    const val HOVER_OVERLAY = 0.06f
    const val PRESSED_SCALE = 0.97f
    const val DISABLED_ALPHA = 0.45f
    val FocusRing = 2.dp
}
