package com.talsanix.core.modpacks

import java.nio.file.Path

/** A profile ready to launch: Fabric [loaderVersion] on [minecraft] with the mods in [dir]/mods. */
data class PreparedProfile(
    /** True when the download service couldn't be reached and the installed build is used. */
    val offline: Boolean,
    val version: String,
    val minecraft: String,
    val loaderVersion: String,
    val dir: Path,
)
