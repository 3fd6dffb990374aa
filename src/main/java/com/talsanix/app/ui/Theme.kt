/*
 * Builds the app-wide Compose Material theme by mapping the current ThemeState palette into a dark
 * color set, pairing the Segoe UI system font family with AdType text styles, and taking shapes
 * from AdShapes. Because the palette is Compose snapshot state, content wrapped in AdTheme picks
 * up new colors whenever ThemeState.palette is reassigned.
 */
package com.talsanix.app.ui

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Shapes
import androidx.compose.material.Typography
import androidx.compose.material.darkColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.SystemFont

/** The app font, resolved from the installed Segoe UI system fonts. */
@OptIn(ExperimentalTextApi::class)
val adFont: FontFamily = FontFamily(
    SystemFont("Segoe UI Variable Text", FontWeight.Normal),
    SystemFont("Segoe UI Variable Text", FontWeight.Medium),
    SystemFont("Segoe UI Variable Display", FontWeight.SemiBold),
    SystemFont("Segoe UI Variable Display", FontWeight.Bold),
    SystemFont("Segoe UI", FontWeight.Normal),
)

/** The app-wide Compose Material theme. */
@Composable
fun AdTheme(content: @Composable () -> Unit) {
    // Reading the snapshot-backed palette here subscribes AdTheme to it, so assigning
    // ThemeState.palette recomposes the theme with the new colors.
    val p = ThemeState.palette
    // onPrimary also serves as the text color on secondary and error, so accent and danger colors
    // need contrast with it too; body1 and body2 share one style, and medium and large share the
    // card shape.
    MaterialTheme(
        colors = darkColors(
            primary = p.primary,
            primaryVariant = p.active,
            secondary = p.accent,
            background = p.base,
            surface = p.surface,
            error = p.danger,
            onPrimary = p.onPrimary,
            onSecondary = p.onPrimary,
            onBackground = p.text,
            onSurface = p.text,
            onError = p.onPrimary,
        ),
        typography = Typography(
            defaultFontFamily = adFont,
            h4 = AdType.display,
            h5 = AdType.pageTitle,
            h6 = AdType.section,
            subtitle1 = AdType.title,
            body1 = AdType.body,
            body2 = AdType.body,
            button = AdType.button,
            caption = AdType.secondary,
        ),
        shapes = Shapes(
            small = AdShapes.control,
            medium = AdShapes.card,
            large = AdShapes.card,
        ),
        content = content,
    )
}
