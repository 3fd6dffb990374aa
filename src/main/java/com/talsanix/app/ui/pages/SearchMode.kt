package com.talsanix.app.ui.pages

/** Ways to search: by name in the gallery, or by player name. */
internal enum class SearchMode(
    val label: String,
    val hint: String,
) {
    /**
     * label names the mode; hint tells what input that mode expects.
     */
    GALLERY("Gallery", "Search by name"),
    PLAYER("Player name", "Exact Minecraft player name"),
}
