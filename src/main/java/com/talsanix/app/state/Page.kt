/*
 * Enumerates the app's pages in declaration order, which sets each one's ordinal and its place in
 * entries, and pairs each with its title text.
 */
package com.talsanix.app.state

enum class Page(val title: String) {
    HOME("Home"),
    PLAY("Play"),
    MODPACKS("Modpacks"),
    MODS("Mods"),
    RESOURCE_PACKS("Resource Packs"),
    SHADERS("Shaders"),
    WORLDS("Worlds"),
    SKINS("Skins & Capes"),
    SERVERS("Servers"),
    HOSTING("World Hosting"),
    GALLERY("Gallery"),
    PERFORMANCE("Performance"),
    SETTINGS("Settings"),
}
