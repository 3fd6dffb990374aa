/*
 * Holds one saved game instance: its folder, memory range, window size, Java choice and chosen
 * version. A random id and the creation time are filled in when not given. loader and modsDir are
 * derived from the version and the game folder.
 */
package com.talsanix.core.model

import kotlinx.serialization.Serializable
import java.nio.file.Path
import java.time.Instant
import java.util.UUID

/** One instance (profile) of profiles.json. */
@Serializable
data class LaunchProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val accountId: String,
    /** Absolute path of the game folder. */
    val gameDir: String,
    val minMemoryMb: Int = 3072,
    val maxMemoryMb: Int = 4096,
    val resolution: Resolution = Resolution(1280, 720),
    /** Null picks Java automatically. */
    val javaPath: String? = null,
    val jvmArgs: List<String> = emptyList(),
    val clientBuildId: String,
    val version: VersionChoice,
    val createdAt: String = Instant.now().toString(),
) {
    val loader: Loader get() = version.loader
    val modsDir: Path get() = Path.of(gameDir, "mods")
}
