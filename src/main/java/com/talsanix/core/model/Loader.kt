/*
 * Lists the loaders a version can run with, each carrying the name shown to players.
 */
package com.talsanix.core.model

import kotlinx.serialization.Serializable

/** The mod loader a version runs with; [entries] is the version picker's tab order. */
@Serializable
enum class Loader(val label: String) {
    VANILLA("Vanilla"),
    FABRIC("Fabric"),
    FORGE("Forge"),
    NEOFORGE("NeoForge"),
    OPTIFINE("OptiFine"),
}
