/*
 * Scenes defines the fixed catalogue of desktop wallpapers, built once as a single ordered list
 * that every lookup scans. Painted entries give a sky colour list, an optional sun (a colour plus
 * an Offset in fractions), a haze colour, a list of Ridge layers, and optional extras such as
 * water, lava, stars or a moon, plus a seed. Photograph entries come from the photo helper, which
 * leaves ridges empty, sets sun and moon to null, uses one tint for both sky stops and haze, and
 * records the resource path in image. The lookups byId, forTheme and isPainted all depend on the
 * order of that list.
 */
package com.talsanix.app.ui.shell

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.talsanix.app.ui.ThemeId

/**
 * Desktop wallpapers. Most are native Compose paintings ([Scene.ridges]); a few are
 * photographs drawn via [Scene.image]. A scene belongs to one biome [ThemeId] so the
 * Appearance settings can offer just that biome's wallpapers.
 *
 * Painter-algorithm safety: ridges are drawn back-to-front, each over the one behind,
 * so only their topmost visible edge is seen.
 */
object Scenes {
    /**
     * Order here is a rule, not a style choice: forTheme returns the first match, so
     * forTheme(NETHER) yields "crimson-citadel" rather than "crimson-wastes", and byId falls back
     * to the very first entry. OVERWORLD, NETHER and END each have at least their photo entry, but
     * a ThemeId with no entry at all would make forTheme's first() throw NoSuchElementException.
     * The ten ids are distinct, which byId and isPainted need because they stop at the first id
     * match. Within each ridge list, the second Ridge value grows down the list (0.54, 0.62, 0.70,
     * 0.82 in Verdant Valley), matching the back-to-front drawing order.
     */
    val all: List<Scene> = listOf(
        // Photographs lead the list, so they are each biome's first wallpaper. Their
        // flat tint stands in for sky and haze.
        photo("sakura-lagoon", "Sakura Lagoon", ThemeId.OVERWORLD, "/backgrounds/overworld.jpg", Color(0xFF3B3A52)),
        photo("crimson-citadel", "Crimson Citadel", ThemeId.NETHER, "/backgrounds/nether.jpg", Color(0xFF5A1612)),
        photo("end-spires", "End Spires", ThemeId.END, "/backgrounds/end.jpg", Color(0xFF2A1E3C)),
        // ── Overworld ────────────────────────────────────────────────
        Scene(
            id = "verdant-valley", name = "Verdant Valley", theme = ThemeId.OVERWORLD,
            sky = listOf(Color(0xFF6E8FA6), Color(0xFFA9BFC2), Color(0xFFE2D3B4)),
            sunColor = Color(0xFFF7E7C0), sun = Offset(0.72f, 0.30f), haze = Color(0xFFC9CDB9),
            ridges = listOf(
                Ridge(Color(0xFF5F7889), 0.54f, amp = 0.28f, cycles = 1.3f, rough = 0.02f),
                Ridge(Color(0xFF5E7A68), 0.62f, amp = 0.12f, cycles = 1.6f, trees = Trees.OAK, treeTone = Color(0xFF4F6B57)),
                Ridge(Color(0xFF3F5C45), 0.70f, amp = 0.08f, cycles = 1.8f, trees = Trees.OAK, treeTone = Color(0xFF34503A)),
                Ridge(Color(0xFF243A2B), 0.82f, amp = 0.06f, cycles = 2.2f, trees = Trees.OAK, treeTone = Color(0xFF1C3022)),
            ),
            water = Color(0xFF5F8295),
            seed = 11,
        ),
        Scene(
            id = "misty-peaks", name = "Misty Peaks", theme = ThemeId.OVERWORLD,
            sky = listOf(Color(0xFF8C9CA6), Color(0xFFB9C3C2), Color(0xFFD9DBD0)),
            sunColor = Color(0xFFF1EEDF), sun = Offset(0.28f, 0.22f), haze = Color(0xFFCFD3CC),
            ridges = listOf(
                Ridge(Color(0xFF75899A), 0.46f, amp = 0.32f, cycles = 1.3f, rough = 0.05f),
                Ridge(Color(0xFF586C73), 0.58f, amp = 0.22f, cycles = 1.6f, rough = 0.03f),
                Ridge(Color(0xFF4D6158), 0.70f, amp = 0.10f, cycles = 1.7f, trees = Trees.SPRUCE, treeTone = Color(0xFF3B4F45)),
                Ridge(Color(0xFF26352D), 0.84f, amp = 0.07f, cycles = 2.4f, trees = Trees.SPRUCE, treeTone = Color(0xFF1C2922)),
            ),
            seed = 23,
        ),
        Scene(
            id = "cherry-grove", name = "Cherry Grove", theme = ThemeId.OVERWORLD,
            sky = listOf(Color(0xFF9DB2C9), Color(0xFFD6C6CF), Color(0xFFF0DCCF)),
            sunColor = Color(0xFFFFF1DE), sun = Offset(0.62f, 0.26f), haze = Color(0xFFE8D6D3),
            ridges = listOf(
                Ridge(Color(0xFF8C8FA8), 0.54f, amp = 0.22f, cycles = 1.3f),
                Ridge(Color(0xFF7F9478), 0.64f, amp = 0.09f, cycles = 1.5f, trees = Trees.CHERRY, treeTone = Color(0xFFE5A9BE)),
                Ridge(Color(0xFF5E7556), 0.75f, amp = 0.07f, cycles = 1.9f, trees = Trees.CHERRY, treeTone = Color(0xFFD993AC)),
                Ridge(Color(0xFF34452F), 0.86f, amp = 0.05f, cycles = 2.3f, trees = Trees.CHERRY, treeTone = Color(0xFFC77F98)),
            ),
            seed = 5,
        ),
        Scene(
            id = "lakeside-dusk", name = "Lakeside Dusk", theme = ThemeId.OVERWORLD,
            sky = listOf(Color(0xFF2E3A4C), Color(0xFF7A5E5A), Color(0xFFD08E5E)),
            sunColor = Color(0xFFF2B477), sun = Offset(0.38f, 0.50f), haze = Color(0xFFB98263),
            ridges = listOf(
                Ridge(Color(0xFF4A3F4C), 0.52f, amp = 0.22f, cycles = 1.3f),
                Ridge(Color(0xFF3B3940), 0.58f, amp = 0.09f, cycles = 1.6f, trees = Trees.SPRUCE, treeTone = Color(0xFF2E2E33)),
            ),
            water = Color(0xFF3C4A57),
            seed = 31,
        ),
        Scene(
            id = "taiga-night", name = "Taiga Night", theme = ThemeId.OVERWORLD,
            sky = listOf(Color(0xFF0D1420), Color(0xFF1B2A3A), Color(0xFF34485A)),
            sunColor = Color(0xFFDDE3E8), sun = Offset(0.78f, 0.20f), haze = Color(0xFF3B4B57),
            ridges = listOf(
                Ridge(Color(0xFF26343F), 0.54f, amp = 0.24f, cycles = 1.3f, rough = 0.02f),
                Ridge(Color(0xFF1F2C30), 0.66f, amp = 0.09f, cycles = 1.6f, trees = Trees.SPRUCE, treeTone = Color(0xFF17221F)),
                Ridge(Color(0xFF111A17), 0.80f, amp = 0.07f, cycles = 2.2f, trees = Trees.SPRUCE, treeTone = Color(0xFF0C1310)),
            ),
            stars = true,
            moon = Color(0xFF8A9AA8),
            seed = 13,
        ),
        // ── Nether ───────────────────────────────────────────────────
        Scene(
            id = "crimson-wastes", name = "Crimson Wastes", theme = ThemeId.NETHER,
            sky = listOf(Color(0xFF2A0F0E), Color(0xFF4A1A15), Color(0xFF7A2E1F)),
            sunColor = null, sun = Offset.Zero, haze = Color(0xFF6B2A20),
            ridges = listOf(
                Ridge(Color(0xFF5A2420), 0.42f, amp = 0.22f, cycles = 1.6f),
                Ridge(Color(0xFF4A1C1A), 0.60f, amp = 0.14f, cycles = 2.0f, trees = Trees.FUNGUS, treeTone = Color(0xFF8E2B2B)),
                Ridge(Color(0xFF2E1211), 0.80f, amp = 0.08f, cycles = 2.6f, trees = Trees.FUNGUS, treeTone = Color(0xFF7A2222)),
            ),
            moon = null,
            lava = Color(0xFFE07A3A),
            seed = 9,
        ),
        // ── End ──────────────────────────────────────────────────────
        Scene(
            id = "outer-isles", name = "Outer Isles", theme = ThemeId.END,
            sky = listOf(Color(0xFF0B0911), Color(0xFF17121F), Color(0xFF2A2236)),
            sunColor = null, sun = Offset.Zero, haze = Color(0xFF2C2438),
            ridges = listOf(
                Ridge(Color(0xFF3A3448), 0.45f, amp = 0.05f, cycles = 1.5f, floatingIslands = true),
                Ridge(Color(0xFFB9B48A), 0.68f, amp = 0.06f, cycles = 1.8f, trees = Trees.CHORUS, treeTone = Color(0xFF8E6FA8), floatingIslands = true),
            ),
            stars = true,
            moon = null,
            seed = 17,
        ),
    )

    /** A photograph wallpaper: no ridges, flat [tint] for sky and haze. */
    private fun photo(id: String, name: String, theme: ThemeId, resource: String, tint: Color): Scene = Scene(
        id = id, name = name, theme = theme,
        sky = listOf(tint, tint),
        sunColor = null, sun = Offset.Zero, haze = tint,
        ridges = emptyList(),
        moon = null,
        image = resource,
    )

    /**
     * A linear scan over the ten scenes. An unknown or stale id does not throw; it falls back to
     * all.first(), which is the "sakura-lagoon" photograph. isPainted also returns false for an
     * unknown id, so the two functions agree that such an id is treated as a photograph. Throwing
     * would only be possible if the list were empty.
     */
    fun byId(id: String): Scene = all.firstOrNull { it.id == id } ?: all.first()

    /** The first scene of [theme] in [all]. */
    fun forTheme(theme: ThemeId): Scene = all.first { it.theme == theme }

    /**
     * Whether wallpaper [id] is a painted (Compose) scene — true — or a photograph
     * ([Scene.image] set) or unknown id — false.
     */
    fun isPainted(id: String): Boolean = all.any { it.id == id && it.image == null }
}
