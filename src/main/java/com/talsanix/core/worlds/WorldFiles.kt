/*
 * Provides shared file helpers for worlds and their backups: an atomic write, a recursive file
 * listing that skips session.lock, free folder naming, a tree copy, and zipping and unzipping of
 * world folders. copyTree and zip both work from files(), and zip writes through writeAtomically.
 * unzipWorld picks a free folder with freeFolder and checks every output path before writing
 * anything.
 */
package com.talsanix.core.worlds

import java.io.IOException
import java.io.OutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.io.path.name

/** File work shared by worlds, backups and the server list: atomic writes, tree copies and zips. */
internal object WorldFiles {
    /** Held open by a running game; never copied. */
    private const val SESSION_LOCK = "session.lock"

    /** Writes through a temp file in the same folder, then moves it over [target] in one step. */
    fun writeAtomically(target: Path, write: (OutputStream) -> Unit) {
        // toAbsolutePath makes sure a bare file name still has a parent folder.
        Files.createDirectories(target.toAbsolutePath().parent)
        // The temp file shares the target's folder, so the move stays on one filesystem.
        val temp = Files.createTempFile(target.toAbsolutePath().parent, target.name + ".", ".tmp")
        try {
            Files.newOutputStream(temp).use(write)
            try {
                Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                // Where an atomic move is unsupported, a plain replacing move is used and the
                // switch is no longer all-or-nothing.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temp file is gone and this does nothing; after a failure
            // it removes the partial file.
            Files.deleteIfExists(temp)
        }
    }

    /** Every file of [folder] but the session lock, by path relative to it ('/'-separated), with its size. */
    fun files(folder: Path): Map<String, Long> = Files.walk(folder).use { paths ->
        paths.filter { Files.isRegularFile(it) && it.name != SESSION_LOCK }.toList()
    }.associate { folder.relativize(it).joinToString("/") to Files.size(it) }

    /** [parent]/[base] if that is free, else the first free "[base] (2)", "[base] (3)" … */
    fun freeFolder(parent: Path, base: String): Path =
        generateSequence(1) { it + 1 }
            .map { parent.resolve(if (it == 1) base else "$base ($it)") }
            .first { !Files.exists(it) }

    /** Copies [from] into the new folder [to], leaving out the session lock. */
    fun copyTree(from: Path, to: Path) {
        Files.createDirectories(to)
        for (relative in files(from).keys) {
            val target = to.resolve(relative)
            Files.createDirectories(target.parent)
            // COPY_ATTRIBUTES keeps timestamps; with no replace option the copy fails if the file
            // already exists.
            Files.copy(from.resolve(relative), target, StandardCopyOption.COPY_ATTRIBUTES)
        }
    }

    /** Zips [folder] to [target] with every entry under "<folder name>/". */
    fun zip(folder: Path, target: Path) = writeAtomically(target) { out ->
        ZipOutputStream(out.buffered()).use { zip ->
            for (relative in files(folder).keys.sorted()) {
                // Entries are added in sorted order, so the same folder gives the same entry
                // order.
                zip.putNextEntry(ZipEntry("${folder.name}/$relative"))
                Files.copy(folder.resolve(relative), zip)
                zip.closeEntry()
            }
        }
    }

    /**
     * Unpacks the world in [zip] (the folder holding its top-most level.dat) into a new folder of
     * [saves] and returns it. An entry that would land outside that folder refuses the whole zip.
     */
    fun unzipWorld(zip: Path, saves: Path): Path = ZipFile(zip.toFile()).use { file ->
        val entries = file.entries().toList().filterNot { it.isDirectory }
        // The level.dat with the fewest '/' in its path wins, so "pack/World/level.dat" beats a
        // copy nested deeper inside that world.
        val level = entries.filter { it.name.substringAfterLast('/') == "level.dat" }
            .minByOrNull { it.name.count { c -> c == '/' } }
            ?: throw IOException("${zip.name} holds no level.dat, so it isn't a world.")
        // "pack/World/level.dat" gives the prefix "pack/World/", and "level.dat" at the zip's root
        // gives "".
        val prefix = level.name.removeSuffix("level.dat")
        // "World" becomes the folder name; a blank, "." or ".." name falls back to the zip's file
        // name without its extension.
        val base = prefix.trimEnd('/').substringAfterLast('/')
            .takeUnless { it.isBlank() || it == "." || it == ".." } ?: zip.name.substringBeforeLast('.')
        val root = saves.toAbsolutePath().normalize()
        val target = freeFolder(root, base).normalize()
        val wanted = entries.filter { it.name.startsWith(prefix) }
            .map { it to target.resolve(it.name.removePrefix(prefix)).normalize() }
        // The new folder must sit directly in saves, and every output must land strictly inside
        // it; otherwise nothing is written.
        if (target.parent != root || wanted.any { (_, out) -> !out.startsWith(target) || out == target }) {
            throw IOException("${zip.name} tries to write outside the world folder, so it was not imported.")
        }
        try {
            for ((entry, out) in wanted) {
                Files.createDirectories(out.parent)
                file.getInputStream(entry).use { Files.copy(it, out) }
            }
        } catch (t: Throwable) {
            // A failed copy deletes the half-written world before rethrowing.
            target.toFile().deleteRecursively()
            throw t
        }
        target
    }
}
