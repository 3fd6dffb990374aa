/*
 * Exercises BackupService on temporary folders. A world backup is zipped, then verified against
 * the live world, which must detect a changed file, an extra file and a corrupted byte. A settings
 * backup copies the given files and restores them, so files the backup lacks are removed. An entry
 * of the wrong kind, or a backup of nothing, throws IOException.
 */
package com.talsanix.core.backup

import com.talsanix.core.worlds.WorldServiceTest
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class BackupServiceTest {
    @TempDir
    lateinit var tmp: Path

    @Test
    fun `a world backup verifies against the world and tells a changed file, an extra one and damage`() {
        val saves = tmp.resolve("saves")
        val world = WorldServiceTest.world(saves, "alpha", "Alpha", mode = 0, lastPlayed = 5)
        val backups = BackupService(tmp.resolve("backups"))

        val entry = backups.backupWorld(world, "Alpha")
        assertEquals(BackupKind.WORLD, entry.kind)
        assertEquals(Files.size(entry.path), entry.sizeBytes)
        backups.verify(entry, world)

        world.resolve("region/r.0.0.mca").writeText("abcdef")
        // The message names the changed file by its path relative to the world folder.
        assertTrue(assertFailsWith<IOException> { backups.verify(entry, world) }.message!!.contains("region/r.0.0.mca"))
        world.resolve("extra.dat").writeText("x")
        // A file the backup doesn't hold also fails verification.
        assertFailsWith<IOException> { backups.verify(entry, world) }
        val damaged = backups.backupWorld(world, "Alpha")
        // One bit of the first entry's data flipped: found while reading, by its CRC.
        val bytes = damaged.path.readBytes()
        // In a ZIP local file header, data begins after 30 fixed bytes plus the name length
        // (offset 26) and the extra-field length (offset 28); for a 9-byte name and no extra
        // field, that is byte 39. Flipping bit 0x10 of the second data byte leaves the sizes
        // intact, so only the CRC check on read finds it.
        val data = 30 + bytes[26] + bytes[28]
        bytes[data + 1] = (bytes[data + 1].toInt() xor 0x10).toByte()
        damaged.path.writeBytes(bytes)
        assertTrue(assertFailsWith<IOException> { backups.verify(damaged, world) }.message!!.contains("damaged"))
    }

    @Test
    fun `a settings backup of no files fails, a restore removes what the backup lacks, and a world backup isn't restored as settings`() {
        val data = tmp.resolve("data")
        Files.createDirectories(data)
        val profiles = data.resolve("profiles.json").apply { writeText("old profiles") }
        val settings = data.resolve("launcher-settings.json").apply { writeText("old settings") }
        val files = listOf(profiles, settings, data.resolve("accounts.json"))
        val backups = BackupService(tmp.resolve("backups"))
        // The only listed file doesn't exist, so there is nothing to back up and backupConfig
        // throws.
        assertFailsWith<IOException> { backups.backupConfig(listOf(data.resolve("none.json"))) }

        val saved = backups.backupConfig(files)
        assertEquals(BackupKind.SETTINGS, saved.kind)
        profiles.writeText("new profiles")
        // accounts.json is among the restored files but was absent at backup time, so the restore
        // must leave it absent.
        backups.restoreConfig(saved, data, files)

        assertEquals("old profiles", profiles.readText())
        assertEquals("old settings", settings.readText())
        assertFalse(data.resolve("accounts.json").exists())

        val world = backups.backupWorld(WorldServiceTest.world(tmp.resolve("saves"), "w", "W", 0, 0), "W")
        // An entry of WORLD kind passed to restoreConfig is rejected with IOException.
        assertFailsWith<IOException> { backups.restoreConfig(world, data, files) }
    }
}
