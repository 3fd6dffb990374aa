/*
 * Works out the launcher's folders from the OS, the home folder and environment variables. The
 * public of() takes the real platform, user.home and System.getenv. The internal overload takes
 * them as arguments, so any OS's layout can be computed on any machine. The disk is consulted only
 * to decide whether the legacy folders exist.
 */
package com.talsanix.core.platform

import java.nio.file.Files
import java.nio.file.Path

/**
 * The launcher's folders on this OS.
 * - Windows: [local] %LOCALAPPDATA%\FireoutClient, [data] %APPDATA%\FireoutClient.
 * - macOS: both ~/Library/Application Support/FireoutClient.
 * - Linux: [local] $XDG_STATE_HOME/FireoutClient, [data] $XDG_DATA_HOME/FireoutClient
 *   (~/.local/state and ~/.local/share when unset).
 * The legacy folders carry the launcher's pre-rename name and are set only when they exist.
 */
class PlatformDirs(
    val local: Path,
    val data: Path,
    val legacyLocal: Path?,
    val legacyData: Path?,
    /** The official launcher's game folder. */
    val officialMinecraft: Path,
    /** Where other launchers keep their folders. */
    val otherLaunchersRoot: Path,
) {
    companion object {
        private const val NAME = "FireoutClient"
        private const val LEGACY_NAME = "ADClient"

        fun of(): PlatformDirs = of(HostPlatform.current, Path.of(System.getProperty("user.home")), System::getenv)

        /**
         * In dir(), a variable that is unset, blank or relative is ignored, e.g.
         * XDG_DATA_HOME="data" falls back to ~/.local/share.
         */
        internal fun of(platform: HostPlatform, home: Path, env: (String) -> String?): PlatformDirs {
            /** An absolute folder from the environment, else [fallback]. */
            fun dir(variable: String, fallback: Path): Path =
                env(variable)?.takeIf { it.isNotBlank() }?.let(Path::of)?.takeIf { it.isAbsolute } ?: fallback

            // Each branch gives the local base, the data base and the official game folder, in
            // that order.
            val (localBase, dataBase, minecraft) = when (platform) {
                HostPlatform.WINDOWS -> {
                    // The official .minecraft sits under Roaming, so it follows APPDATA when that
                    // is set.
                    val roaming = dir("APPDATA", home.resolve("AppData").resolve("Roaming"))
                    Triple(dir("LOCALAPPDATA", home.resolve("AppData").resolve("Local")), roaming, roaming.resolve(".minecraft"))
                }
                // macOS reads no environment variables, and local and data are the same folder.
                HostPlatform.MAC -> {
                    val support = home.resolve("Library").resolve("Application Support")
                    Triple(support, support, support.resolve("minecraft"))
                }
                HostPlatform.LINUX -> Triple(
                    dir("XDG_STATE_HOME", home.resolve(".local").resolve("state")),
                    dir("XDG_DATA_HOME", home.resolve(".local").resolve("share")),
                    home.resolve(".minecraft"),
                )
            }
            // The legacy folders are looked for under the same bases as the new ones; a legacy
            // path that is absent or is a plain file gives null.
            return PlatformDirs(
                local = localBase.resolve(NAME),
                data = dataBase.resolve(NAME),
                legacyLocal = localBase.resolve(LEGACY_NAME).takeIf { Files.isDirectory(it) },
                legacyData = dataBase.resolve(LEGACY_NAME).takeIf { Files.isDirectory(it) },
                officialMinecraft = minecraft,
                otherLaunchersRoot = dataBase,
            )
        }
    }
}
