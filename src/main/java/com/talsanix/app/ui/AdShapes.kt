package com.talsanix.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

// Talsanix shapes. One radius per role.

object AdShapes {
    // Cards and panels.
    val card = RoundedCornerShape(10.dp)

    // Controls.
    val control = RoundedCornerShape(8.dp)

    // Small items.
    val small = RoundedCornerShape(6.dp)

    // Pill.
    val pill = RoundedCornerShape(50)
}
