/*
 * Makes sure a Fabric loader's version JSON exists. If it is already present, it is kept.
 * Otherwise it is copied from the mirror folder when one has it, or downloaded from Fabric meta.
 * The returned id is the version folder name that the game's launch resolves.
 */
package com.talsanix.core.vanilla

import com.talsanix.core.install.Downloader
import com.talsanix.core.launch.MinecraftLayout
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Fabric's launch profile from Fabric meta, stored as `versions/fabric-loader-<l>-<mc>` (inheriting
 * from the game version). Its libraries are maven `name` + `url` entries fetched with the game's.
 */
class FabricInstaller(
    private val layout: MinecraftLayout,
    private val downloader: Downloader,
    private val mirrorRoot: Path? = null,
    private val log: (String) -> Unit = {},
) {
    /** Stores the profile of loader [loaderVersion] for [minecraft] unless present (or [repair]); returns its id. */
    fun install(minecraft: String, loaderVersion: String, repair: Boolean = false): String {
        // For example, loader 0.15.11 for 1.20.1 gives "fabric-loader-0.15.11-1.20.1".
        val id = "fabric-loader-$loaderVersion-$minecraft"
        val file = layout.versionJson(id)
        // Only the file's presence is checked, not its contents.
        if (Files.isRegularFile(file) && !repair) return id
        val mirror = mirrorRoot?.resolve("versions")?.resolve(id)?.resolve("$id.json")
        // repair also skips the mirror, so a fresh copy is always downloaded.
        if (mirror != null && Files.isRegularFile(mirror) && !repair) {
            Files.createDirectories(file.parent)
            Files.copy(mirror, file, StandardCopyOption.REPLACE_EXISTING)
        } else {
            log("Installing Fabric loader $loaderVersion for Minecraft $minecraft")
            // The profile is written straight to the version file, with no hash to check it
            // against.
            downloader.download("$META/v2/versions/loader/$minecraft/$loaderVersion/profile/json", file)
        }
        return id
    }

    private companion object {
        const val META = "https://meta.fabricmc.net"
    }
}
