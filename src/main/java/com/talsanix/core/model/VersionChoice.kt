/*
 * Pairs a game version with a loader and turns the pair into the label players see; AD_CLIENT is a
 * fixed preset for the launcher's own client build.
 */
package com.talsanix.core.model

import kotlinx.serialization.Serializable

/**
 * A Minecraft version plus its loader. [loaderVersion] null means the newest loader build.
 * [adClient] marks the launcher's own client build, which rides on a Fabric version.
 */
@Serializable
data class VersionChoice(
    val minecraft: String,
    val loader: Loader,
    val loaderVersion: String? = null,
    val adClient: Boolean = false,
) {
    /** "" when no version is set; else e.g. "1.20.1", "Fabric 1.21.1", "Forge 1.20.1 (47.2.0)". */
    val label: String
        get() = when {
            // Branches are tried in order, so a blank version beats everything and adClient beats
            // the loader. As a result, AD_CLIENT is labelled with the client name and 1.21.11,
            // never as a Fabric version.
            minecraft.isBlank() -> ""
            adClient -> "Fireout Client $minecraft"
            loader == Loader.VANILLA -> minecraft
            loaderVersion != null -> "${loader.label} $minecraft ($loaderVersion)"
            else -> "${loader.label} $minecraft"
        }

    /** Whether a launch of this choice carries the client mod. */
    val includesAdClient: Boolean get() = adClient

    companion object {
        /** The launcher's own client: Fabric 1.21.11 with the client mod. */
        val AD_CLIENT = VersionChoice("1.21.11", Loader.FABRIC, adClient = true)
    }
}
