/*
 * Reads the index JSON from a .mrpack zip, turns it into a VersionChoice and a list of download
 * tasks, and unpacks the override folders. inside checks every path taken from the pack and
 * refuses any that normalizes outside the target folder, which guards both downloads and
 * extraction.
 */
package com.talsanix.core.modrinth

import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.vanilla.FileTask
import kotlinx.serialization.Serializable
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile

/** `modrinth.index.json` of a .mrpack: the files to download and the game and loader it runs on. */
@Serializable
internal class MrpackIndex(
    val name: String = "",
    val files: List<PackFile> = emptyList(),
    val dependencies: Map<String, String> = emptyMap(),
) {
    /**
     * fileSize -1 means unknown; ModpackInstaller.keep then skips the size check for that file.
     */
    @Serializable
    class PackFile(
        val path: String,
        val hashes: Map<String, String> = emptyMap(),
        val env: Map<String, String>? = null,
        val downloads: List<String>,
        val fileSize: Long = -1,
    )

    /** The Minecraft version and loader the pack names. */
    fun version(): VersionChoice {
        /**
         * A pack with no minecraft entry is rejected with IllegalArgumentException.
         */
        val minecraft = requireNotNull(dependencies["minecraft"]) { "The modpack doesn't say which Minecraft version it needs" }
        require("quilt-loader" !in dependencies) { "Quilt modpacks can't be installed" }
        /**
         * Loaders are tested in the order Fabric, NeoForge, Forge, and a pack naming none of them
         * runs on vanilla.
         */
        return when {
            "fabric-loader" in dependencies -> VersionChoice(minecraft, Loader.FABRIC, dependencies["fabric-loader"])
            "neoforge" in dependencies -> VersionChoice(minecraft, Loader.NEOFORGE, dependencies["neoforge"])
            "forge" in dependencies -> VersionChoice(minecraft, Loader.FORGE, dependencies["forge"])
            else -> VersionChoice(minecraft, Loader.VANILLA)
        }
    }

    /** The client's files as downloads into [dir]. */
    fun tasks(dir: Path): List<FileTask> = files.filter { it.env?.get("client") != "unsupported" }.map { f ->
        val url = requireNotNull(f.downloads.firstOrNull()) { "The modpack has no download for ${f.path}" }
        // Only the first download URL is used. A pack without a sha1 entry gives a null hash,
        // which ModpackInstaller.keep never reuses. Files whose env marks the client unsupported
        // were filtered out above.
        FileTask(url, inside(dir, f.path), f.hashes["sha1"], f.fileSize)
    }

    companion object {
        fun read(mrpack: Path): MrpackIndex = ZipFile(mrpack.toFile()).use { zip ->
            val entry = zip.getEntry("modrinth.index.json") ?: throw IllegalArgumentException("${mrpack.fileName} isn't a Modrinth modpack")
            // Decoded as UTF-8; a zip without the index entry is rejected as not a Modrinth
            // modpack.
            ModrinthClient.JSON.decodeFromString(serializer(), zip.getInputStream(entry).use { String(it.readBytes()) })
        }

        /** Unpacks `overrides/` and then `client-overrides/` into [dir]; returns the paths written. */
        fun extractOverrides(mrpack: Path, dir: Path): List<Path> = ZipFile(mrpack.toFile()).use { zip ->
            listOf("overrides/", "client-overrides/").flatMap { prefix ->
                zip.entries().asSequence().filter { !it.isDirectory && it.name.startsWith(prefix) && it.name.length > prefix.length }
                    .map { e ->
                        val target = inside(dir, e.name.removePrefix(prefix))
                        // Parent folders are created here because directory entries and the bare
                        // prefix entry are skipped.
                        Files.createDirectories(target.parent)
                        // REPLACE_EXISTING lets client-overrides, unpacked second, overwrite a
                        // file that is also in overrides, and lets overrides replace downloaded
                        // files at the same path.
                        zip.getInputStream(e).use { Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING) }
                        target
                    }.toList()
            }
        }

        /** [dir]/[relative], refusing paths that lead out of [dir]. */
        fun inside(dir: Path, relative: String): Path {
            // Normalizing after resolve folds away '..' segments, so "mods/../../x" ends above
            // root and an absolute path lands elsewhere; both fail startsWith. The root itself is
            // refused as well.
            val root = dir.toAbsolutePath().normalize()
            val target = root.resolve(relative).normalize()
            require(target.startsWith(root) && target != root) { "The modpack has a file outside its folder: $relative" }
            return target
        }
    }
}
