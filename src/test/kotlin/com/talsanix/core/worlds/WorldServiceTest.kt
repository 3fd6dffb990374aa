/*
 * Builds save folders the way the game leaves them and checks WorldService against them. Listing
 * skips folders without a readable level.dat and reads name, mode, hardcore flag, version, icon
 * and size. Renaming rewrites only LevelName after writing a backup. Duplicating leaves
 * session.lock behind. Zip import refuses entries that escape the target and archives that hold no
 * world, leaving nothing on disk either way.
 */
package com.talsanix.core.worlds

import com.talsanix.app.state.Progress
import com.talsanix.app.ui.pages.WorldDuplicateTask
import com.talsanix.app.ui.pages.readWorldInfo
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import net.kyori.adventure.nbt.BinaryTagIO
import net.kyori.adventure.nbt.CompoundBinaryTag
import org.junit.jupiter.api.io.TempDir

class WorldServiceTest {
    @TempDir
    lateinit var tmp: Path

    @Test
    fun `lists worlds from level dat and renames them keeping a backup and every other tag`() {
        val saves = tmp.resolve("saves")
        val alpha = world(saves, "alpha", "Alpha", mode = 1, lastPlayed = 2_000, version = "1.21.4")
        world(saves, "beta", "Beta", mode = 0, lastPlayed = 1_000, hardcore = true)
        // A folder without level.dat and one whose level.dat is not NBT must both be left out of
        // the list.
        saves.resolve("no-level").createDirectories()
        saves.resolve("broken").createDirectories().resolve("level.dat").writeText("not nbt")
        val service = WorldService(saves)

        val worlds = service.list()
        assertEquals(listOf("Alpha", "Beta"), worlds.map { it.name })
        // GameType 1 reads as Creative and 0 as Survival.
        assertEquals(listOf("Creative", "Survival"), worlds.map { it.gameMode })
        assertEquals(listOf(false, true), worlds.map { it.hardcore })
        // The version comes from Data.Version.Name and is null when that compound is absent.
        assertEquals(listOf("1.21.4", null), worlds.map { it.version })
        assertEquals(alpha.resolve("icon.png"), worlds[0].icon)
        assertEquals(Files.size(alpha.resolve("level.dat")) + 4 + 3, worlds[0].sizeBytes) // region + icon, no session.lock
        assertEquals("Alpha", runBlocking { readWorldInfo(alpha) }?.name)

        // Surrounding spaces are trimmed from the new name.
        service.rename(alpha, "  Renamed ")
        assertEquals("Renamed", service.read(alpha).name)
        // The level.dat as it stood before renaming is kept beside it with the _ad_backup suffix.
        assertEquals("Alpha", level(alpha.resolve("level.dat_ad_backup")).getCompound("Data").getString("LevelName"))
        val root = level(alpha.resolve("level.dat"))
        // A root tag the service never reads, plus DataVersion and the nested seed inside Data,
        // all come through the rewrite unchanged.
        assertEquals("kept", root.getString("Unknown"))
        assertEquals(3953, root.getCompound("Data").getInt("DataVersion"))
        assertEquals(1, root.getCompound("Data").getCompound("WorldGenSettings").getInt("seed"))
    }

    @Test
    fun `a copy leaves the session lock behind, and an import refuses unsafe zips and zips without a world`() {
        val saves = tmp.resolve("saves")
        val alpha = world(saves, "alpha", "Alpha", mode = 2, lastPlayed = 1)
        val service = WorldService(saves)
        // The task is invoked directly with a Progress that ignores updates. Since "alpha" is
        // taken, the test expects the copy at "alpha (2)".
        WorldDuplicateTask(service, service.read(alpha))(Progress { _, _ -> })
        assertFalse(saves.resolve("alpha (2)/session.lock").exists())

        val other = WorldService(tmp.resolve("other"))
        // The second entry climbs two levels out of the target folder through "..", which the
        // import must refuse even though a valid level.dat comes first.
        val slip = zipOf("slip.zip", "World/level.dat" to "x", "World/../../evil.txt" to "boom")
        assertFailsWith<IOException> { other.importZip(slip) }
        val noWorld = zipOf("plain.zip", "readme.txt" to "hi")
        assertFailsWith<IOException> { other.importZip(noWorld) }
        // Neither rejected import leaves anything behind: no escaped file and no half-made World
        // folder.
        assertFalse(tmp.resolve("evil.txt").exists())
        assertFalse(tmp.resolve("other/World").exists())
    }

    /**
     * Writes each pair as one zip entry holding that text, in the order given.
     */
    private fun zipOf(name: String, vararg entries: Pair<String, String>): Path {
        val zip = tmp.resolve(name)
        ZipOutputStream(Files.newOutputStream(zip)).use { out ->
            for ((entry, text) in entries) {
                out.putNextEntry(ZipEntry(entry))
                out.write(text.toByteArray())
            }
        }
        return zip
    }

    /**
     * Reads a level.dat back as gzip NBT with Adventure's reader that applies no size limit.
     */
    private fun level(file: Path) = BinaryTagIO.unlimitedReader().read(file, BinaryTagIO.Compression.GZIP)

    companion object {
        /** A world folder as the game leaves it: level.dat (gzip NBT), a region file, an icon and the session lock. */
        fun world(saves: Path, folder: String, name: String, mode: Int, lastPlayed: Long, version: String? = null, hardcore: Boolean = false): Path {
            val dir = saves.resolve(folder).createDirectories()
            var data = CompoundBinaryTag.builder()
                .putString("LevelName", name).putInt("GameType", mode).putBoolean("hardcore", hardcore)
                .putLong("LastPlayed", lastPlayed).putInt("DataVersion", 3953)
                .put("WorldGenSettings", CompoundBinaryTag.builder().putInt("seed", 1).build())
                .build()
            // CompoundBinaryTag is immutable and put returns a new compound, so the result has to
            // be reassigned.
            if (version != null) data = data.put("Version", CompoundBinaryTag.builder().putString("Name", version).build())
            // "Unknown" sits at the root, outside Data, so the rename test can show that tags the
            // service does not read are kept.
            val root = CompoundBinaryTag.builder().put("Data", data).putString("Unknown", "kept").build()
            BinaryTagIO.writer().write(root, dir.resolve("level.dat"), BinaryTagIO.Compression.GZIP)
            dir.resolve("region").createDirectories().resolve("r.0.0.mca").writeText("abcd")
            dir.resolve("icon.png").writeBytes(byteArrayOf(1, 2, 3))
            // The lock is written so the copy test can check that it is not carried over.
            dir.resolve("session.lock").writeText("lock")
            return dir
        }
    }
}
