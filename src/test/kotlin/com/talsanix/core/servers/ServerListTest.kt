/*
 * Checks ServerList's handling of the game's servers.dat, an uncompressed NBT file whose root
 * compound holds a servers list. Entries are added, updated and removed by index. Tags ServerList
 * doesn't model, on the root and on entries, must survive a save, and a remove first copies the
 * file to a backup. A file that isn't NBT gives an empty list from load but makes read and add
 * fail.
 */
package com.talsanix.core.servers

import java.nio.file.Path
import java.util.Base64
import kotlin.io.path.readBytes
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertNull
import kotlin.test.assertTrue
import net.kyori.adventure.nbt.BinaryTagIO
import net.kyori.adventure.nbt.CompoundBinaryTag
import net.kyori.adventure.nbt.ListBinaryTag
import org.junit.jupiter.api.io.TempDir

class ServerListTest {
    @TempDir
    lateinit var tmp: Path

    @Test
    fun `servers dat lists, edits and removes entries keeping unknown tags and a backup`() {
        val file = tmp.resolve("servers.dat")
        val list = ServerList(file)
        // A missing file reads as an empty list.
        assertEquals(emptyList(), list.read())
        list.add("Alpha", "alpha.example:25566")
        list.add("Beta", "beta.example")
        // The game's own tags on an entry, and its icon.
        val icon = byteArrayOf(-119, 80, 78, 71)
        val root = nbt(file)
        val servers = root.getList("servers")
        // Writing the file directly adds a root tag and entry tags that ServerList never sets, so
        // later saves must carry them over.
        BinaryTagIO.writer().write(
            root.putString("Extra", "kept").put("servers", ListBinaryTag.from(listOf(
                servers.getCompound(0).putString("icon", Base64.getEncoder().encodeToString(icon)).putByte("acceptTextures", 1),
                servers.getCompound(1),
            ))),
            file, BinaryTagIO.Compression.NONE,
        )

        // Renaming entry 0 and dropping its port must keep that entry's icon and acceptTextures
        // tags.
        list.update(0, "Alpha 2", "alpha.example")
        val beforeRemove = file.readBytes()
        assertEquals("Beta", list.remove(1)?.name)
        // The backup holds the file's bytes exactly as they were just before remove.
        assertContentEquals(beforeRemove, tmp.resolve("servers.dat_ad_backup").readBytes())
        // An index past the end returns null and changes nothing.
        assertNull(list.remove(5))
        // save takes the whole list back, here the loaded entries plus one new one, and returns
        // true.
        assertTrue(list.save(list.load() + ServerEntry("Gamma", "gamma.example")))

        val reloaded = ServerList(file).read()
        assertEquals(listOf("Alpha 2" to "alpha.example", "Gamma" to "gamma.example"), reloaded.map { it.name to it.address })
        assertContentEquals(icon, reloaded[0].icon)
        val saved = nbt(file)
        assertEquals("kept", saved.getString("Extra"))
        assertEquals(1, saved.getList("servers").getCompound(0).getByte("acceptTextures").toInt())

        file.writeText("garbage")
        // load treats an unreadable file as empty, while read and add fail instead, so add doesn't
        // save over it.
        assertEquals(emptyList(), ServerList(file).load())
        assertFails { ServerList(file).read() }
        assertFails { ServerList(file).add("Delta", "delta.example") }
    }

    private fun nbt(file: Path): CompoundBinaryTag = BinaryTagIO.unlimitedReader().read(file, BinaryTagIO.Compression.NONE)
}
