package com.talsanix.app.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * One colour theme: the named colour slots every Talsanix colour token reads from.
 */
@Immutable
data class AdPalette(
    /** Display name. */
    val name: String,

    // ---- surfaces --------------------------------------------------------
    /** Window background. */
    val base: Color,
    /** Cards, panels. */
    val surface: Color,
    /** Raised elements. */
    val surfaceHigh: Color,
    /** Active / selected fill. */
    val active: Color,

    // ---- colour ----------------------------------------------------------
    /** The accent. */
    val primary: Color,
    /** Text drawn ON `primary`. */
    val onPrimary: Color,
    /** Secondary accent. */
    val accent: Color,

    // ---- text -------------------------------------------------------------
    val text: Color,
    val textMuted: Color,

    // ---- lines & state ----------------------------------------------------
    val highlight: Color,
    /** Dividers, hairlines. */
    val border: Color,
    val danger: Color,
    val dangerSurface: Color,
    val success: Color,

    /** The brand mark drawn on a tile. Defaults to `text`. */
    val brandMark: Color = text,
)
