package com.talsanix.core.update

import kotlinx.serialization.Serializable

/** A channel's current release, as the signed update manifest lists it; [assets] are keyed like "linux-x64". */
@Serializable
data class ReleaseManifest(
    val version: String,
    val mandatory: Boolean = false,
    /** Older launchers must update before they play. */
    val minimumVersion: String = "0",
    val notes: List<String> = emptyList(),
    val assets: Map<String, ReleaseAsset> = emptyMap(),
)
