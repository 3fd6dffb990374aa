/*
 * Installs a .mrpack into a folder: it reads the index, downloads the client files through the
 * shared FileFetcher, then unpacks the overrides on top and returns the version the pack needs.
 */
package com.talsanix.core.modrinth

import com.talsanix.core.model.VersionChoice
import com.talsanix.core.vanilla.FileFetcher
import com.talsanix.core.vanilla.FileTask
import java.nio.file.Files
import java.nio.file.Path

/** Installs a Modrinth modpack (.mrpack) into a folder. */
class MrpackInstaller(private val fetcher: FileFetcher) {
    /** What was installed: the version to play it with and the files downloaded. */
    data class Plan(val version: VersionChoice, val files: List<FileTask>)

    /** Downloads the pack's files into [dir] (hash-checked), then unpacks its overrides. */
    fun install(mrpack: Path, dir: Path, onProgress: (String, Float?) -> Unit): Plan {
        val index = MrpackIndex.read(mrpack)
        /**
         * version() runs before any download, so a pack with no Minecraft version, or a Quilt
         * pack, fails before dir is touched.
         */
        val version = index.version()
        val tasks = index.tasks(dir)
        Files.createDirectories(dir)
        onProgress("Downloading ${tasks.size} files", 0f)
        fetcher.fetchAll(tasks) { done, total ->
            onProgress("Downloading ${tasks.size} files", if (total > 0) done.toFloat() / total else null)
        }
        onProgress("Copying the modpack's settings", null)
        MrpackIndex.extractOverrides(mrpack, dir)
        return Plan(version, tasks)
    }
}
