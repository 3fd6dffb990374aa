/*
 * Fixes eleven settings categories and their display titles. Declaration order sets each entry's
 * ordinal and its position in entries.
 */
package com.talsanix.app.ui.pages

/** Settings categories, each with its display title. */
private enum class Category(val title: String) {
    APPEARANCE("Appearance & themes"),
    BACKGROUNDS("Backgrounds"),
    ANIMATIONS("Animations"),
    BEHAVIOUR("Launcher behaviour"),
    MINECRAFT("Minecraft"),
    DOWNLOADS("Downloads"),
    STORAGE("Storage"),
    ACCOUNTS("Accounts"),
    NOTIFICATIONS("Notifications"),
    UPDATES("Updates"),
    ABOUT("About"),
}
