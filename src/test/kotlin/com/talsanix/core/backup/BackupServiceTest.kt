package com.talsanix.core.backup

import com.talsanix.core.worlds.WorldService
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
    fun `backs up, verifies, restores and deletes a world`() {
        val saves = tmp.resolve("saves")
        val world = WorldServiceTest.world(saves, "alpha", "Alpha", mode = 0, lastPlayed = 5)
        val backups = BackupService(tmp.resolve("backups"))

        val entry = backups.backupWorld(world, "Alpha")
        assertEquals(BackupKind.WORLD, entry.kind)
        assertEquals(Files.size(entry.path), entry.sizeBytes)
        backups.verify(entry, world)
        assertEquals(listOf(entry), BackupService(tmp.resolve("backups")).history())

        val restored = backups.restoreWorld(entry, saves)
        assertEquals(saves.resolve("alpha (2)"), restored)
        assertEquals("Alpha", WorldService(saves).read(restored).name)

        world.resolve("region/r.0.0.mca").writeText("abcdef")
        assertTrue(assertFailsWith<IOException> { backups.verify(entry, world) }.message!!.contains("region/r.0.0.mca"))
        world.resolve("extra.dat").writeText("x")
        assertFailsWith<IOException> { backups.verify(entry, world) }
        val damaged = backups.backupWorld(world, "Alpha")
        // One bit of the first entry's data flipped: found while reading, by its CRC.
        val bytes = damaged.path.readBytes()
        val data = 30 + bytes[26] + bytes[28]
        bytes[data + 1] = (bytes[data + 1].toInt() xor 0x10).toByte()
        damaged.path.writeBytes(bytes)
        assertTrue(assertFailsWith<IOException> { backups.verify(damaged, world) }.message!!.contains("damaged"))

        backups.delete(entry.id)
        assertFalse(entry.path.exists())
        assertEquals(listOf(damaged.id), backups.history().map { it.id })
    }

    @Test
    fun `restores launcher settings after backing up the current ones`() {
        val data = tmp.resolve("data")
        Files.createDirectories(data)
        val profiles = data.resolve("profiles.json").apply { writeText("old profiles") }
        val settings = data.resolve("launcher-settings.json").apply { writeText("old settings") }
        val files = listOf(profiles, settings, data.resolve("accounts.json"))
        val backups = BackupService(tmp.resolve("backups"))
        assertFailsWith<IOException> { backups.backupConfig(listOf(data.resolve("none.json"))) }

        val saved = backups.backupConfig(files)
        assertEquals(BackupKind.SETTINGS, saved.kind)
        profiles.writeText("new profiles")
        backups.restoreConfig(saved, data, files)

        assertEquals("old profiles", profiles.readText())
        assertEquals("old settings", settings.readText())
        assertFalse(data.resolve("accounts.json").exists())
        val before = backups.history().first { it.id != saved.id }
        backups.restoreConfig(before, data, files)
        assertEquals("new profiles", profiles.readText())

        val world = backups.backupWorld(WorldServiceTest.world(tmp.resolve("saves"), "w", "W", 0, 0), "W")
        assertFailsWith<IOException> { backups.restoreConfig(world, data, files) }
    }
}
