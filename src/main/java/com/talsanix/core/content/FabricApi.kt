/*
 * Detects and installs Fabric API for a Fabric instance. missing judges an already-read list of
 * ModInfo by its dependency ids. ensure rereads the mods folder itself and asks ContentInstaller
 * for the project only when no enabled copy is there.
 */
package com.talsanix.core.content

import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.modrinth.ContentInstaller
import com.talsanix.core.modrinth.ProjectType
import java.nio.file.Path

/** Fabric API, the library most Fabric mods need. */
object FabricApi {
    /**
     * Fabric API's own module ids, such as "fabric-networking-api-v1", which count as needing
     * Fabric API.
     */
    private val MODULE = Regex("fabric-.+-v\\d+|fabric-api-base")

    /** Whether an enabled mod needs Fabric API and no enabled mod is Fabric API. */
    fun missing(mods: List<ModInfo>): Boolean {
        val enabled = mods.filter { it.enabled }
        val present = enabled.any { isFabricApi(it.id) }
        return !present && enabled.any { mod -> mod.depends.keys.any { isFabricApi(it) || MODULE.matches(it) } }
    }

    /**
     * Installs Fabric API for a Fabric [choice] whose mods folder has no enabled copy; returns the
     * added file, or null when nothing was needed.
     */
    fun ensure(
        gameDir: Path,
        choice: VersionChoice,
        installer: ContentInstaller,
        onProgress: (String) -> Unit = {},
    ): Path? {
        if (choice.loader != Loader.FABRIC) return null
        if (ModManager(gameDir.resolve("mods")).list().any { it.enabled && isFabricApi(it.id) }) return null
        // The first file the installer returns is taken as Fabric API's jar; an empty result would
        // throw here.
        return installer.install("fabric-api", "Fabric API", ProjectType.MOD, choice, gameDir, onProgress).first().path
    }

    private fun isFabricApi(id: String): Boolean = id == "fabric-api" || id == "fabric"
}
