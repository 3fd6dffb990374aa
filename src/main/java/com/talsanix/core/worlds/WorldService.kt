/*
 * Lists, reads, renames, duplicates, imports and exports the worlds of one saves folder. Reads
 * parse level.dat as gzip NBT through the Adventure library, and the Data compound supplies the
 * displayed fields. rename rebuilds the tree with one changed tag and writes it atomically, after
 * backing up the old file. File copying and zipping are delegated to WorldFiles.
 */
package com.talsanix.core.worlds

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.AbstractMap
import kotlin.io.path.name
import net.kyori.adventure.nbt.BinaryTagIO
import net.kyori.adventure.nbt.CompoundBinaryTag

/**
 * The worlds of one saves folder. level.dat is gzip NBT; rewrites keep every tag they don't change.
 * Members block and throw on failure unless noted.
 */
class WorldService(private val saves: Path) {
    /** Worlds of the saves folder, newest played first; folders without a readable level.dat are left out. */
    fun list(): List<WorldInfo> {
        if (!Files.isDirectory(saves)) return emptyList()
        // Only direct subfolders that hold a level.dat count as worlds.
        val folders = Files.list(saves).use { paths -> paths.filter { Files.isRegularFile(it.resolve(LEVEL)) }.toList() }
        // A world that fails to read is dropped, so one damaged world does not hide the rest.
        return folders.mapNotNull { runCatching { read(it) }.getOrNull() }.sortedByDescending { it.lastPlayed }
    }

    fun read(world: Path): WorldInfo {
        val data = data(readLevel(world).value, world)
        // GameType indexes MODES, and 0 is Survival; an unknown value such as 4 shows as "Mode 4".
        val mode = data.getInt("GameType", 0)
        return WorldInfo(
            folder = world,
            name = data.getString("LevelName").ifBlank { world.name },
            gameMode = MODES.getOrElse(mode) { "Mode $mode" },
            hardcore = data.getBoolean("hardcore"),
            lastPlayed = data.getLong("LastPlayed"),
            version = data.getCompound("Version").getString("Name").ifBlank { null },
            sizeBytes = WorldFiles.files(world).values.sum(),
            icon = world.resolve("icon.png").takeIf { Files.isRegularFile(it) },
        )
    }

    /** Sets the name the game shows; the folder stays, the old level.dat is kept as level.dat_ad_backup. */
    fun rename(folder: Path, name: String) {
        val level = readLevel(folder)
        // The NBT tags are immutable: put returns a new root in which only LevelName in Data
        // changed.
        val renamed = level.value.put("Data", data(level.value, folder).putString("LevelName", name.trim()))
        // The backup is taken before the rewrite, so a failed write leaves the old file both in
        // place and as the backup.
        Files.copy(folder.resolve(LEVEL), folder.resolve("$LEVEL$BACKUP_SUFFIX"), StandardCopyOption.REPLACE_EXISTING)
        // The root keeps its original name through level.key.
        WorldFiles.writeAtomically(folder.resolve(LEVEL)) { out ->
            BinaryTagIO.writer().writeNamed(AbstractMap.SimpleImmutableEntry(level.key, renamed), out, BinaryTagIO.Compression.GZIP)
        }
    }

    /** Copies the world to the first free "<folder> (2)", "(3)" … beside it and returns the copy. */
    fun duplicate(folder: Path): Path {
        // The copy is placed beside the world, not necessarily in this service's saves folder.
        val copy = WorldFiles.freeFolder(folder.toAbsolutePath().parent, folder.name)
        try {
            WorldFiles.copyTree(folder, copy)
        } catch (t: Throwable) {
            // A failed copy removes the partial folder before rethrowing.
            copy.toFile().deleteRecursively()
            throw t
        }
        return copy
    }

    /** Unpacks a world .zip into a new folder of the saves folder and returns it (zip-slip refused). */
    fun importZip(zip: Path): Path = WorldFiles.unzipWorld(zip, saves)

    /** Writes the world to [target] as a .zip holding its folder, ready for [importZip]. */
    fun exportZip(folder: Path, target: Path) = WorldFiles.zip(folder, target)

    /**
     * Reads level.dat with no size limit.
     */
    private fun readLevel(world: Path): Map.Entry<String, CompoundBinaryTag> =
        BinaryTagIO.unlimitedReader().readNamed(world.resolve(LEVEL), BinaryTagIO.Compression.GZIP)

    private fun data(root: CompoundBinaryTag, world: Path): CompoundBinaryTag =
        root.get("Data") as? CompoundBinaryTag ?: throw IOException("${world.name}/$LEVEL holds no world data.")

    private companion object {
        const val LEVEL = "level.dat"
        const val BACKUP_SUFFIX = "_ad_backup"
        // Ordered by GameType value, 0 to 3.
        val MODES = listOf("Survival", "Creative", "Adventure", "Spectator")
    }
}
