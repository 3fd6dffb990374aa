/*
 * Lists the version folders that are ready to launch and answers, for each version choice, whether
 * a matching id is among them. scan keeps a folder only when its JSON exists and either its own
 * jar or the jar of the version it inherits from exists. isDownloaded then matches ids by each
 * loader's naming scheme.
 */
package com.talsanix.core.launch

import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.vanilla.ForgeInstaller
import java.nio.file.Files

/** The version ids ready on disk (JSON plus a game jar, its own or its parent's), for the "Downloaded" badge. */
class DownloadedVersions(val ids: Set<String>) {

    fun isDownloaded(choice: VersionChoice): Boolean {
        val mc = choice.minecraft
        val loader = choice.loaderVersion
        return when (choice.loader) {
            Loader.VANILLA -> mc in ids
            // Without a loader version, any id of that loader for the game version counts; for
            // example, fabric-loader-0.15.0-1.20.1 matches 1.20.1.
            Loader.FABRIC -> if (loader != null) "fabric-loader-$loader-$mc" in ids else ids.any { it.startsWith("fabric-loader-") && it.endsWith("-$mc") }
            Loader.FORGE -> if (loader != null) "$mc-forge-$loader" in ids else ids.any { it.startsWith("$mc-forge-") }
            // NeoForge ids don't hold the game version as a separate part, so it is taken from
            // ForgeInstaller.neoForgeMinecraft applied to the part after the prefix.
            Loader.NEOFORGE -> if (loader != null) "neoforge-$loader" in ids else ids.any {
                it.startsWith("neoforge-") && ForgeInstaller.neoForgeMinecraft(it.removePrefix("neoforge-")) == mc
            }
            Loader.OPTIFINE -> if (loader != null) "$mc-OptiFine_$loader" in ids else ids.any { it.startsWith("$mc-OptiFine_") }
        }
    }

    companion object {
        fun scan(layout: MinecraftLayout): DownloadedVersions {
            // A missing or unreadable versions folder yields an empty set instead of an error.
            val dirs = runCatching { Files.list(layout.versions).use { list -> list.map { it.fileName.toString() }.toList() } }
                .getOrDefault(emptyList())
            val ready = dirs.filter { id ->
                val json = layout.versionJson(id)
                Files.isRegularFile(json) && (
                    Files.isRegularFile(layout.versionJar(id)) ||
                        runCatching { readJsonObject(json).string("inheritsFrom") }.getOrNull()
                            ?.let { Files.isRegularFile(layout.versionJar(it)) } == true
                    )
            }
            return DownloadedVersions(ready.toSet())
        }
    }
}
