/*
 * Defines one AdPalette per ThemeId and maps each theme to its palette. Each palette is a name
 * followed by positional colours: Overworld draws several of them from FireoutBrand and passes
 * fifteen, while Nether and End pass fourteen literal colours.
 */
package com.talsanix.app.ui

import androidx.compose.ui.graphics.Color

object Palettes {
    /**
     * The arguments are positional, so their order must match AdPalette's parameter order.
     * Swapping two entries silently moves colours between slots without a compile error.
     */
    val Overworld = AdPalette(
        "Overworld",
        FireoutBrand.obsidian,
        Color(0xFF171D18),
        FireoutBrand.darkForest,
        Color(0xFF2A392D),
        FireoutBrand.moss,
        FireoutBrand.boneWhite,
        FireoutBrand.ashSage,
        FireoutBrand.boneWhite,
        Color(0xFF959C91),
        FireoutBrand.emberCopper,
        Color(0xFF29332B),
        Color(0xFFD98A7A),
        Color(0xFF2A1B18),
        Color(0xFF9CB98F),
        FireoutBrand.mossLight,
    )

    // The last colour slot keeps its default for this palette.
    val Nether = AdPalette(
        "Nether",
        Color(0xFF140F0F),
        Color(0xFF1E1616),
        Color(0xFF2A1D1C),
        Color(0xFF4A2420),
        Color(0xFFC0694A),
        Color(0xFF140C0A),
        Color(0xFFD9A58A),
        Color(0xFFEFE4DC),
        Color(0xFFA2908A),
        Color(0xFFE0A050),
        Color(0xFF3A2826),
        Color(0xFFE88A7A),
        Color(0xFF2E1715),
        Color(0xFFB9C98E),
    )

    // The last colour slot keeps its default for this palette.
    val End = AdPalette(
        "End",
        Color(0xFF100F14),
        Color(0xFF18161F),
        Color(0xFF221F2C),
        Color(0xFF2E2840),
        Color(0xFF9C8CC4),
        Color(0xFF100E16),
        Color(0xFFC9C2A0),
        Color(0xFFEAE7DE),
        Color(0xFF9893A3),
        Color(0xFFD8C982),
        Color(0xFF2D2A38),
        Color(0xFFD98A9A),
        Color(0xFF261820),
        Color(0xFFA6C9A0),
    )

    /**
     * The when is exhaustive over the enum with no else branch, so adding a ThemeId constant fails
     * to compile until a palette is mapped here.
     */
    fun of(id: ThemeId): AdPalette = when (id) {
        ThemeId.OVERWORLD -> Overworld
        ThemeId.NETHER -> Nether
        ThemeId.END -> End
    }
}
