/*
 * Models the player's profile; activeCape is the first cape marked active, or null when none is
 * worn.
 */
package com.talsanix.core.auth

/** The Minecraft profile: [id] is the undashed UUID. */
data class McProfile(
    val id: String,
    val name: String,
    val activeSkin: McSkin?,
    val capes: List<McCape>,
) {
    val activeCape: McCape? get() = capes.firstOrNull { it.active }
}
