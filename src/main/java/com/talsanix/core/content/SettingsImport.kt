/*
 * Fills in an instance's missing settings files by copying them from other game folders, searched
 * in the given order.
 */
package com.talsanix.core.content

import java.nio.file.Files
import java.nio.file.Path

/** Gives an instance the game settings it lacks, copied from another install; never overwrites. */
object SettingsImport {
    /** One copied file: its [name] and the file it came [from]. */
    data class Imported(val name: String, val from: Path)

    private val FILES = listOf("options.txt", "optionsof.txt", "optionsshaders.txt", "servers.dat")

    /** Copies each settings file absent in [gameDir] from the first of [sources] that has it. */
    fun importMissing(gameDir: Path, sources: List<Path>): List<Imported> {
        val own = gameDir.toAbsolutePath().normalize()
        /**
         * The instance's own folder is dropped by normalized absolute path, so a file is never
         * copied onto itself; sources that aren't folders are skipped.
         */
        val others = sources.filter { it.toAbsolutePath().normalize() != own && Files.isDirectory(it) }
        return FILES.filter { !Files.exists(gameDir.resolve(it)) }.mapNotNull { name ->
            val from = others.map { it.resolve(name) }.firstOrNull { Files.isRegularFile(it) } ?: return@mapNotNull null
            Files.createDirectories(gameDir)
            Files.copy(from, gameDir.resolve(name))
            Imported(name, from)
        }
    }
}
