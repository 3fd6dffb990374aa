package com.talsanix.core.modpacks

/**
 * The newest published build of a profile: a .mrpack at [url] whose SHA-256 is [sha256], made for
 * Fabric [loaderVersion] on [minecraft].
 */
data class ProfileRelease(
    val version: String,
    val sha256: String,
    val fileSize: Long?,
    val url: String,
    val minecraft: String,
    val loaderVersion: String,
)
