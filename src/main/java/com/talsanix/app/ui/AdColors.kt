package com.talsanix.app.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor

/**
 * Theme-resolving color roles.
 *
 * Each property resolves from the active theme's palette, so call sites read
 * AdColors without parameters and a theme switch is a palette swap. Read inside
 * composables so they recompose on switch.
 */
object AdColors {
    // Surfaces, reading the active palette.
    val background: Color get() = ThemeState.palette.base
    /**
     * Only scrim below is stored once; every other token is a getter that reads the palette on
     * each access, so caching one keeps the old theme.
     */
    val surface: Color get() = ThemeState.palette.surface
    val surfaceRaised: Color get() = ThemeState.palette.surfaceHigh
    val border: Color get() = ThemeState.palette.border

    // Primary accent (taps, selection, active states).
    val accent: Color get() = ThemeState.palette.primary
    val onAccent: Color get() = ThemeState.palette.onPrimary
    /**
     * Reads the same active slot as accentSoft, so the two always match; repointing one splits the
     * roles.
     */
    val accentVariant: Color get() = ThemeState.palette.active

    // The active-route fill. Same role as accentVariant.
    val accentSoft: Color get() = ThemeState.palette.active

    // Semantic.
    val sage: Color get() = ThemeState.palette.accent
    /**
     * Semantic names read differently named slots: copper reads highlight and sage reads accent,
     * not primary.
     */
    val copper: Color get() = ThemeState.palette.highlight

    // Text.
    val text: Color get() = ThemeState.palette.text
    val textMuted: Color get() = ThemeState.palette.textMuted

    // States.
    val errorSurface: Color get() = ThemeState.palette.dangerSurface
    val errorText: Color get() = ThemeState.palette.danger
    val success: Color get() = ThemeState.palette.success

    /** The mark drawn on brand tiles. Theme-aware. */
    val brandMark: Color get() = ThemeState.palette.brandMark

    // Scrim for modal overlays.
    val scrim: Color = Color(0xB8080A09)

    // Single-hue accent fill, exposed as a Brush.
    val accentGradient: Brush get() = SolidColor(ThemeState.palette.primary)

    // Translucent card fills over the surface colour.
    val panel: Color get() = ThemeState.palette.surface.copy(alpha = 0.78f)
    /**
     * Panel at 0.92 alpha lets about 8% of the backdrop show through, against about 22% for panel.
     */
    val panelStrong: Color get() = ThemeState.palette.surface.copy(alpha = 0.92f)
}
