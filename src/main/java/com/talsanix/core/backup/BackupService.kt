/*
 * Creates, checks, lists, restores and deletes zip backups in one folder, indexed by history.json.
 * store claims a unique zip name, lets a writer fill it and appends a row to the index. history
 * joins those rows with the zips that still exist. World zips are made and unpacked through
 * WorldService. Index updates run under the instance lock while zipping runs outside it.
 */
package com.talsanix.core.backup

import com.talsanix.core.worlds.WorldFiles
import com.talsanix.core.worlds.WorldService
import java.io.IOException
import java.io.OutputStream
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.io.path.name
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Zip snapshots of worlds and of the launcher's config files, kept in [dir] with their history in
 * `history.json` (file names only, so the folder can move). Members block and throw on failure.
 */
class BackupService(private val dir: Path) {
    /** Zips the world folder (without its session lock) into a new backup labelled [name]. */
    fun backupWorld(folder: Path, name: String): BackupEntry =
        store(BackupKind.WORLD, name) { WorldService(folder.toAbsolutePath().parent).exportZip(folder, it) }

    /**
     * Reopens the backup, reads every entry to its end (so each CRC is checked) and compares the
     * files and their sizes with [source] (session.lock left out); throws an IOException naming the
     * first difference.
     */
    fun verify(entry: BackupEntry, source: Path) {
        // Maps each file's path inside the zip, minus its first folder, to the number of bytes
        // read from it.
        val found = HashMap<String, Long>()
        try {
            ZipInputStream(Files.newInputStream(entry.path).buffered()).use { zip ->
                generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach {
                    // Reading each entry to its end makes the stream check its CRC. substringAfter
                    // drops the leading folder, so "a/b/c" is keyed "b/c", while a name without a
                    // slash stays as it is.
                    found[it.name.substringAfter('/')] = zip.copyTo(OutputStream.nullOutputStream())
                }
            }
        } catch (e: ZipException) {
            throw IOException("The backup ${entry.path.name} is damaged: ${e.message}", e)
        }
        val expected = WorldFiles.files(source)
        // The counts are compared first, then each expected file's size against the bytes read
        // from the zip.
        if (found.size != expected.size) {
            throw IOException("The backup holds ${found.size} files but ${source.name} has ${expected.size}.")
        }
        for ((file, size) in expected) {
            val copied = found[file] ?: throw IOException("$file is missing from the backup.")
            if (copied != size) throw IOException("The backup of $file has $copied bytes, the world file $size.")
        }
    }

    /** Zips the config files that exist (by file name) into a new settings backup. */
    fun backupConfig(files: List<Path>): BackupEntry {
        // Missing files are skipped; the backup fails only when none exist.
        val present = files.filter { Files.isRegularFile(it) }
        if (present.isEmpty()) throw IOException("There are no launcher settings to back up yet.")
        return store(BackupKind.SETTINGS, "Launcher settings") { target ->
            writeZip(target) { zip ->
                for (file in present) {
                    // Entries carry only the bare file name, which restoreConfig later matches
                    // against the allowed names.
                    zip.putNextEntry(ZipEntry(file.name))
                    Files.copy(file, zip)
                    zip.closeEntry()
                }
            }
        }
    }

    /** Unpacks a world backup into a new folder of [saves] (never over an existing world) and returns it. */
    fun restoreWorld(entry: BackupEntry, saves: Path): Path = WorldService(saves).importZip(entry.path)

    /**
     * Puts the config files of a settings backup back into [dataRoot], after backing up the current
     * ones. Only names among [files] are restored.
     */
    fun restoreConfig(entry: BackupEntry, dataRoot: Path, files: List<Path>) {
        if (entry.kind != BackupKind.SETTINGS) throw IOException("${entry.label} is not a settings backup.")
        val allowed = files.map { it.name }.toSet()
        // The current files are backed up first, so the restore can be undone from the history;
        // with none present there is nothing to keep.
        if (files.any { Files.isRegularFile(it) }) backupConfig(files)
        ZipInputStream(Files.newInputStream(entry.path).buffered()).use { zip ->
            generateSequence { zip.nextEntry }.filter { it.name in allowed }.forEach {
                WorldFiles.writeAtomically(dataRoot.resolve(it.name)) { out -> zip.copyTo(out) }
            }
        }
    }

    @Synchronized
    fun delete(id: String) {
        val rows = rows()
        // The zip is deleted before the index is rewritten; an unknown id deletes nothing and
        // writes the same rows back.
        rows.firstOrNull { it.id == id }?.let { Files.deleteIfExists(dir.resolve(it.file)) }
        saveRows(rows.filter { it.id != id })
    }

    /** Every backup whose zip still exists, newest first. */
    @Synchronized
    fun history(): List<BackupEntry> = rows()
        .filter { Files.isRegularFile(dir.resolve(it.file)) }
        .map { BackupEntry(it.id, it.kind, it.label, it.createdAt, it.sizeBytes, dir.resolve(it.file)) }
        .sortedByDescending { it.createdAt }

    /** Claims a new zip name, lets [write] fill it and records it in the history. */
    private fun store(kind: BackupKind, label: String, write: (Path) -> Unit): BackupEntry {
        Files.createDirectories(dir)
        // Characters other than letters, digits, space, dot, underscore and hyphen become
        // underscores, and the label is cut to 40 characters; "Castle #2" becomes "Castle _2"
        // followed by the time stamp.
        val stem = label.replace(UNSAFE, "_").take(40).trim() + " " + LocalDateTime.now().format(STAMP)
        // createFile fails when the name exists, so the first free name among stem, stem-2, stem-3
        // and so on is claimed, even when another backup starts in the same second.
        val zip = generateSequence(1) { it + 1 }.firstNotNullOf { n ->
            try {
                Files.createFile(dir.resolve((if (n == 1) stem else "$stem-$n") + ".zip"))
            } catch (_: FileAlreadyExistsException) {
                null
            }
        }
        // A failed write removes the claimed file, so no partial zip is left without a history
        // row.
        try {
            write(zip)
        } catch (t: Throwable) {
            Files.deleteIfExists(zip)
            throw t
        }
        // The id is the claimed zip name without ".zip"; the size is read only after the writer
        // has finished.
        val row = Row(zip.name.removeSuffix(".zip"), kind, label, System.currentTimeMillis(), Files.size(zip), zip.name)
        // Reading and appending under the lock keeps two concurrent stores from dropping each
        // other's row.
        synchronized(this) { saveRows(rows() + row) }
        return BackupEntry(row.id, kind, label, row.createdAt, row.sizeBytes, zip)
    }

    /**
     * use closes the ZipOutputStream, writing the zip's central directory, before writeAtomically
     * finishes the file.
     */
    private fun writeZip(target: Path, fill: (ZipOutputStream) -> Unit) =
        WorldFiles.writeAtomically(target) { out -> ZipOutputStream(out.buffered()).use(fill) }

    private fun rows(): List<Row> {
        val index = dir.resolve(INDEX)
        // No index yet means an empty history; a damaged index throws from decodeFromString.
        if (!Files.exists(index)) return emptyList()
        return json.decodeFromString(ListSerializer(Row.serializer()), Files.readString(index))
    }

    private fun saveRows(rows: List<Row>) = WorldFiles.writeAtomically(dir.resolve(INDEX)) {
        it.write(json.encodeToString(ListSerializer(Row.serializer()), rows).toByteArray())
    }

    /** One line of history.json. */
    @Serializable
    private data class Row(
        val id: String,
        val kind: BackupKind,
        val label: String,
        val createdAt: Long,
        val sizeBytes: Long,
        val file: String,
    )

    private companion object {
        const val INDEX = "history.json"
        val UNSAFE = Regex("[^A-Za-z0-9 ._-]")
        val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss")
        /**
         * ignoreUnknownKeys lets an index with extra fields still be read.
         */
        val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    }
}
