package com.talsanix.core.modpacks

import kotlinx.serialization.Serializable

/** The `installed.json` of a prepared profile: the release it holds and its files. */
@Serializable
data class InstalledModpack(
    val version: String,
    val manifestSha256: String,
    val minecraft: String = "",
    val loaderVersion: String = "",
    val files: List<InstalledEntry> = emptyList(),
) {
    /** A file under the profile folder, with its SHA-1 and size. */
    @Serializable
    data class InstalledEntry(val path: String, val sha1: String, val size: Long)
}
