package com.talsanix.app.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The app type scale. Styles are built on each read so their colours follow
 * the active theme.
 */
object AdType {
    /**
     * A getter, not a stored value: each read builds a new TextStyle from the current palette, so
     * a saved copy keeps the old theme's colour.
     */
    val display: TextStyle get() = TextStyle(
        color = AdColors.text,
        fontSize = 40.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = adFont,
        letterSpacing = (-0.5).sp,
    )

    // The page title at the top of each screen.
    val pageTitle: TextStyle get() = TextStyle(
        color = AdColors.text,
        fontSize = 26.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = adFont,
    )

    val section: TextStyle get() = TextStyle(
        color = AdColors.text,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = adFont,
    )

    val title: TextStyle get() = TextStyle(
        color = AdColors.text,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = adFont,
    )

    val body: TextStyle get() = TextStyle(
        color = AdColors.text,
        fontSize = 14.sp,
        fontFamily = adFont,
        lineHeight = 20.sp,
    )

    /** Body text in semibold, for a name or value that leads its line. */
    val bodyStrong: TextStyle get() = body.copy(fontWeight = FontWeight.SemiBold)

    /** Medium-weight text one step below title, for the line that matters most in a card. */
    val emphasis: TextStyle get() = TextStyle(
        color = AdColors.text,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = adFont,
    )

    val secondary: TextStyle get() = TextStyle(
        color = AdColors.textMuted,
        fontSize = 13.sp,
        fontFamily = adFont,
        lineHeight = 18.sp,
    )

    /** Small muted text under an item, such as a date or size. */
    val caption: TextStyle get() = TextStyle(
        color = AdColors.textMuted,
        fontSize = 12.sp,
        fontFamily = adFont,
        lineHeight = 16.sp,
    )

    val label: TextStyle get() = TextStyle(
        color = AdColors.textMuted,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = adFont,
        letterSpacing = 1.2.sp,
    )

    /**
     * No colour is set, so the caller or surrounding content colour decides it, unlike the other
     * styles here.
     */
    val button: TextStyle get() = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = adFont,
    )

    /**
     * Platform monospace instead of adFont, for fixed-width glyphs.
     */
    val mono: TextStyle get() = TextStyle(
        color = AdColors.textMuted,
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace,
    )
}
