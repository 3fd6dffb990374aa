/*
 * Counts the entries of an instance's subfolders, each with its own test on the direct entries;
 * subfolders are not searched.
 */
package com.talsanix.core.content

import java.nio.file.Files
import java.nio.file.Path

/** Counts of what an instance folder holds; a missing folder counts 0. */
class InstanceFolders(private val gameDir: Path) {
    /** Enabled mod jars. */
    fun modCount(): Int = count("mods") { Files.isRegularFile(it) && it.fileName.toString().endsWith(".jar", true) }

    /** Worlds: folders in saves/ with a level.dat. */
    fun worldCount(): Int = count("saves") { Files.isRegularFile(it.resolve("level.dat")) }

    /**
     * Any .png entry counts, checked case-insensitively.
     */
    fun screenshotCount(): Int = count("screenshots") { it.fileName.toString().endsWith(".png", true) }

    /** Zips and folders in resourcepacks/. */
    fun resourcePackCount(): Int =
        count("resourcepacks") { Files.isDirectory(it) || it.fileName.toString().endsWith(".zip", true) }

    private fun count(folder: String, test: (Path) -> Boolean): Int {
        val dir = gameDir.resolve(folder)
        if (!Files.isDirectory(dir)) return 0
        // use closes the directory stream; a listing error is thrown to the caller.
        return Files.list(dir).use { s -> s.filter(test).count().toInt() }
    }
}
