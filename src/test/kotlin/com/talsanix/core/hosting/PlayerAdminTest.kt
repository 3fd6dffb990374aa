/*
 * Checks PlayerAdmin's player lists and console commands. In offline mode the whitelist is edited
 * directly in whitelist.json with offline-mode UUIDs. Names are validated before they reach a file
 * or a command.
 */
package com.talsanix.core.hosting

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class PlayerAdminTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `offline whitelist edits whitelist json with offline ids`() {
        Files.writeString(dir.resolve("server.properties"), "online-mode=false\n")
        assertTrue(PlayerAdmin.offlineMode(dir))
        assertEquals(emptyList(), PlayerAdmin.names(dir, PlayerList.WHITELIST))

        // Names are trimmed, and a name equal to an existing one ignoring case replaces that
        // entry.
        PlayerAdmin.setOfflineWhitelisted(dir, "Alex", add = true)
        PlayerAdmin.setOfflineWhitelisted(dir, " Steve_2 ", add = true)
        PlayerAdmin.setOfflineWhitelisted(dir, "alex", add = true)  // same player, other case: one entry
        // The entry replaced by "alex" is listed after Steve_2, with the newer spelling.
        assertEquals(listOf("Steve_2", "alex"), PlayerAdmin.names(dir, PlayerList.WHITELIST))
        // The offline id is the JDK's name-based UUID of "OfflinePlayer:" followed by the name.
        val offlineId = UUID.nameUUIDFromBytes("OfflinePlayer:Steve_2".toByteArray()).toString()
        assertTrue(offlineId in Files.readString(dir.resolve("whitelist.json")))

        // Removal also matches regardless of case.
        PlayerAdmin.setOfflineWhitelisted(dir, "ALEX", add = false)
        assertEquals(listOf("Steve_2"), PlayerAdmin.names(dir, PlayerList.WHITELIST))
    }

    @Test
    fun `commands take only names the game allows`() {
        // The leading space is trimmed before the command is built.
        assertEquals("whitelist add Notch", PlayerAdmin.command(PlayerAction.WHITELIST_ADD, " Notch"))
        assertEquals("kick a_b", PlayerAdmin.command(PlayerAction.KICK, "a_b"))
        // Rejected: an empty name, a space, a semicolon, and a 17-character name. Both the command
        // builder and the whitelist editor refuse them.
        for (bad in listOf("", "two words", "x;stop", "ABCDEFGHIJKLMNOPQ")) {
            assertFailsWith<IllegalArgumentException>(bad) { PlayerAdmin.command(PlayerAction.OP, bad) }
            assertFailsWith<IllegalArgumentException>(bad) { PlayerAdmin.setOfflineWhitelisted(dir, bad, true) }
        }
        Files.writeString(dir.resolve("ops.json"), """[{"uuid":"x","name":"Boss","level":4,"bypassesPlayerLimit":false}]""")
        // Operator names come from the name field of ops.json.
        assertEquals(listOf("Boss"), PlayerAdmin.names(dir, PlayerList.OPERATORS))
    }
}
