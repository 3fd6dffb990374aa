/*
 * Reads and rewrites servers.dat through Adventure NBT. Every public call reads the file afresh
 * through root(), so nothing is cached between calls. The writing methods are synchronized on the
 * instance and all end in write(). write() rereads the root to keep its other tags, backs up the
 * old file and puts the new list in.
 */
package com.talsanix.core.servers

import com.talsanix.core.worlds.WorldFiles
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Base64
import net.kyori.adventure.nbt.BinaryTagIO
import net.kyori.adventure.nbt.BinaryTagTypes
import net.kyori.adventure.nbt.CompoundBinaryTag
import net.kyori.adventure.nbt.ListBinaryTag

/**
 * The game's multiplayer list, servers.dat (uncompressed NBT: a list "servers" of {name, ip, icon,
 * …}). Every write first copies the file to servers.dat_ad_backup and then replaces it in one step;
 * tags this class doesn't know stay as they were.
 */
class ServerList(private val file: Path) {
    /** The entries; empty when the file is missing or unreadable. */
    fun load(): List<ServerEntry> = runCatching { read() }.getOrDefault(emptyList())

    /** The entries; throws when the file can't be read. */
    fun read(): List<ServerEntry> = servers(root()).map(::entry)

    /**
     * Writes [entries] as the whole list; an entry keeps the other tags of the saved one with the
     * same address, and its icon when it brings none. False when the file can't be written.
     */
    @Synchronized
    fun save(entries: List<ServerEntry>): Boolean = runCatching {
        // A missing or unreadable file leaves nothing to match, so every entry then starts from an
        // empty compound.
        val saved = runCatching { servers(root()) }.getOrDefault(emptyList()).toMutableList()
        write(entries.map { entry ->
            val index = saved.indexOfFirst { it.getString("ip") == entry.address }
            // The match is removed so that two entries with the same address take the first and
            // second saved tags in turn, not the same one twice.
            val base = if (index >= 0) saved.removeAt(index) else CompoundBinaryTag.empty()
            val named: CompoundBinaryTag = base.putString("name", entry.name).putString("ip", entry.address)
            // The icon is stored as plain Base64 without a data: prefix; entry() reads either
            // form.
            if (entry.icon == null) named else named.putString("icon", Base64.getEncoder().encodeToString(entry.icon))
        })
    }.isSuccess

    @Synchronized
    fun add(name: String, address: String) {
        // A compound is itself iterable, so it goes in as a one-element list.
        write(servers(root()) + listOf(CompoundBinaryTag.empty().putString("name", name).putString("ip", address)))
    }

    @Synchronized
    fun update(index: Int, name: String, address: String) {
        val all = servers(root()).toMutableList()
        // The index comes from an earlier read and the list may have shrunk since; require then
        // throws IllegalArgumentException.
        require(index in all.indices) { "That server is no longer in the list" }
        all[index] = all[index].putString("name", name).putString("ip", address)
        write(all)
    }

    /** Removes the entry at [index] and returns it; null when there is none. */
    @Synchronized
    fun remove(index: Int): ServerEntry? {
        val all = servers(root())
        if (index !in all.indices) return null
        write(all.filterIndexed { i, _ -> i != index })
        // Built from the tag read before the write, so the removed entry can still be returned.
        return entry(all[index])
    }

    /**
     * Missing tags read as empty strings. An empty icon, or one that isn't valid Base64, gives a
     * null icon, and anything up to "base64," is dropped before decoding.
     */
    private fun entry(tag: CompoundBinaryTag) = ServerEntry(
        tag.getString("name"),
        tag.getString("ip"),
        tag.getString("icon").ifEmpty { null }
            ?.let { runCatching { Base64.getMimeDecoder().decode(it.substringAfter("base64,")) }.getOrNull() },
    )

    /**
     * Reads the whole file uncompressed with no size limit; a missing file is an empty root, while
     * a corrupt one throws.
     */
    private fun root(): CompoundBinaryTag =
        if (Files.exists(file)) BinaryTagIO.unlimitedReader().read(file, BinaryTagIO.Compression.NONE)
        else CompoundBinaryTag.empty()

    private fun servers(root: CompoundBinaryTag): List<CompoundBinaryTag> =
        root.getList("servers", BinaryTagTypes.COMPOUND).map { it as CompoundBinaryTag }

    private fun write(servers: List<CompoundBinaryTag>) {
        // A root that can't be read is replaced by an empty one, so the write still goes ahead but
        // without the old tags outside "servers".
        val root = runCatching { root() }.getOrDefault(CompoundBinaryTag.empty())
        // The backup is overwritten on every write, so it holds only the file as it was before the
        // latest change.
        if (Files.exists(file)) Files.copy(file, file.resolveSibling(file.fileName.toString() + "_ad_backup"), StandardCopyOption.REPLACE_EXISTING)
        WorldFiles.writeAtomically(file) { out ->
            BinaryTagIO.writer().write(root.put("servers", ListBinaryTag.from(servers)), out, BinaryTagIO.Compression.NONE)
        }
    }
}
