/*
 * Checks that ServerFiles.write edits server.properties in place. It replaces the values of the
 * keys it manages, adds the ones that are absent, and keeps comments and other lines where they
 * were. It also writes the EULA answer that eulaAccepted reads back.
 */
package com.talsanix.core.hosting

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ServerFilesTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `write sets the chosen keys and the EULA and keeps every other line`() {
        Files.writeString(dir.resolve("server.properties"), "#Minecraft server properties\nmotd=Our island\nserver-port=25565\nview-distance=8\n")
        ServerFiles.write(dir, ServerOptions(port = 25570, onlineMode = false, whitelist = true, maxPlayers = 5), eulaAccepted = true)

        val lines = Files.readAllLines(dir.resolve("server.properties"))
        // The existing server-port line is rewritten where it stands, and the surrounding lines
        // keep their order.
        assertEquals(listOf("#Minecraft server properties", "motd=Our island", "server-port=25570", "view-distance=8"), lines.take(4))
        // whitelist=true sets both white-list and enforce-whitelist, and level-name is added.
        assertTrue(lines.containsAll(listOf("online-mode=false", "white-list=true", "enforce-whitelist=true", "max-players=5", "level-name=world")))
        // Exactly one server-port line remains, so no second copy is appended.
        assertEquals(1, lines.count { it.startsWith("server-port=") })
        assertTrue(ServerFiles.eulaAccepted(dir))

        // Writing with eulaAccepted=false takes the acceptance back.
        ServerFiles.write(dir, ServerOptions(25570, true, false, 5), eulaAccepted = false)
        assertFalse(ServerFiles.eulaAccepted(dir))
        assertEquals("true", ServerFiles.property(dir, "online-mode"))
        // A directory that does not exist gives false.
        assertFalse(ServerFiles.eulaAccepted(dir.resolve("missing")))
    }
}
