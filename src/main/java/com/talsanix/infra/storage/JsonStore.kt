/*
 * Shared JSON file access for the repositories. read decodes with one lenient Json configuration,
 * and write replaces the file through a temp file, so a write that fails before the move leaves
 * the old file as it was.
 */
package com.talsanix.infra.storage

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Reads and writes the launcher's JSON files. Nothing is cached: each read goes to disk, so several
 * repositories over one file see each other's writes. Unknown keys are ignored and missing keys take
 * their defaults, so files from older and newer launchers both load.
 */
internal object JsonStore {
    val json = Json {
        ignoreUnknownKeys = true
        // coerceInputValues turns a null or unknown enum value for a non-null field with a default
        // into that default instead of failing.
        coerceInputValues = true
        // encodeDefaults writes every field, so saved files list all keys, even those left at
        // their defaults.
        encodeDefaults = true
        prettyPrint = true
    }

    /** The decoded file, or null when it doesn't exist. A malformed file throws. */
    fun <T> read(file: Path, serializer: KSerializer<T>): T? {
        if (!Files.exists(file)) return null
        return json.decodeFromString(serializer, Files.readString(file))
    }

    /** Writes to a temporary file beside [file], then moves it over [file] in one step. */
    fun <T> write(file: Path, serializer: KSerializer<T>, value: T) {
        val dir = file.toAbsolutePath().parent
        Files.createDirectories(dir)
        // The temp file sits in the same folder, so the move is a rename within one file system;
        // its name starts with the target's name and ends in .tmp.
        val tmp = Files.createTempFile(dir, file.fileName.toString(), ".tmp")
        try {
            Files.writeString(tmp, json.encodeToString(serializer, value))
            try {
                Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            Files.deleteIfExists(tmp)
        }
    }
}
