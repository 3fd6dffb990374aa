/*
 * Stores saved skins by content hash, so the same image is kept only once. add validates the file,
 * hashes it, checks the index, copies it in and puts the new entry first; remove drops the entry
 * and then deletes its file. The public methods are synchronized on the instance, so one library's
 * index read-modify-write steps never interleave.
 */
package com.talsanix.core.skin

import com.talsanix.core.update.Sha256
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Saved skins in [dir]: each image as `<sha256>.png`, listed newest first in `library.json`.
 * The same image is kept once.
 */
class SkinLibrary(private val dir: Path) {
    private val index = dir.resolve("library.json")
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    /** Empty when nothing was saved yet or the index can't be read. */
    @Synchronized
    fun list(): List<LibrarySkin> =
        runCatching { json.decodeFromString<List<LibrarySkin>>(Files.readString(index)) }.getOrDefault(emptyList())

    /** Validates and copies [file] in; an image already saved returns its entry. */
    @Synchronized
    fun add(file: Path, name: String): LibrarySkin {
        val image = SkinFiles.validateSkin(file)
        val sha = Sha256.of(file)
        val entries = list()
        // Duplicates are found by hash. Adding a known image again returns the stored entry with
        // its old name, and the new name is ignored.
        entries.firstOrNull { it.sha256 == sha }?.let { return it }
        // The folder is created here, so save can write its temporary file even on the first add.
        Files.createDirectories(dir)
        val stored = dir.resolve("$sha.png")
        // A file with this hash may already be there even though the index doesn't list it, for
        // example when an unreadable index made list() empty.
        Files.copy(file, stored, StandardCopyOption.REPLACE_EXISTING)
        // The hash serves as both the entry's id and its sha256, which is also its stored file
        // name.
        val entry = LibrarySkin(sha, name, stored.toString(), SkinFiles.detectModel(image), sha)
        // Putting the new entry first keeps the index newest-first.
        save(listOf(entry) + entries)
        return entry
    }

    @Synchronized
    fun remove(id: String) {
        val entries = list()
        val entry = entries.firstOrNull { it.id == id } ?: return
        // The index is rewritten before the file is deleted, so a failed delete still leaves no
        // entry pointing at the file.
        save(entries - entry)
        Files.deleteIfExists(Path.of(entry.file))
    }

    private fun save(entries: List<LibrarySkin>) {
        val tmp = dir.resolve("library.json.tmp")
        Files.writeString(tmp, json.encodeToString(entries))
        // The index is written to a temporary file and then moved atomically, so list() never
        // reads a half-written index.
        Files.move(tmp, index, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
