package com.talsanix.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Fireout brand colours, kept as named primitives. Live surface tokens stay in
 * AdPalette/AdColors.
 */
object FireoutBrand {
    // Surfaces
    val obsidian = Color(0xFF101310)
    /**
     * Fixed constants, not palette reads, so these never change when the theme switches.
     */
    val darkForest = Color(0xFF202B23)

    // Moss
    val moss = Color(0xFF536B52)
    val mossLight = Color(0xFF6C8168)

    // Accents
    val ashSage = Color(0xFFA8B49D)
    val emberCopper = Color(0xFFB77D55)

    // Ink
    val boneWhite = Color(0xFFE5E6DD)
}
