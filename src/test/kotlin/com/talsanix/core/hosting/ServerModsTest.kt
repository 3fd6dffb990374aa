/*
 * Checks ServerMods. classify sorts a mods folder into jars a server needs for one Minecraft
 * version and jars kept on the PC with a reason. sync makes a server mods folder mirror the chosen
 * jars, and ids reads back their mod ids.
 */
package com.talsanix.core.hosting

import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.name
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class ServerModsTest {
    @TempDir lateinit var dir: Path

    /**
     * With null the jar holds only a manifest, so it has no Fabric metadata.
     */
    private fun jar(name: String, modJson: String?) {
        ZipOutputStream(Files.newOutputStream(dir.resolve("mods").also(Files::createDirectories).resolve(name))).use { zip ->
            zip.putNextEntry(ZipEntry(if (modJson != null) "fabric.mod.json" else "META-INF/MANIFEST.MF"))
            zip.write((modJson ?: "Manifest-Version: 1.0\n").toByteArray())
        }
    }

    @Test
    fun `classify keeps client-only, other-version, excluded and non-Fabric jars on the PC and sync mirrors the rest`() {
        // The range >=1.21 <1.22 includes 1.21.1.
        jar("api.jar", """{"id":"fabric-api","name":"Fabric API","depends":{"minecraft":">=1.21 <1.22"}}""")
        // One matching list entry is enough: ~1.21 matches while 1.20.x does not. Environment "*"
        // also allows the server.
        jar("lib.jar", """{"id":"lib","environment":"*","depends":{"minecraft":["1.20.x","~1.21"]}}""")
        jar("minimap.jar", """{"id":"minimap","environment":"client"}""")
        jar("old.jar", """{"id":"old","depends":{"minecraft":"1.20.1"}}""")
        // The jar is server-side and version-free, yet the exclusion map keeps it off, with its
        // text used as the reason.
        jar("crashy.jar", """{"id":"crashy","environment":"server"}""")
        jar("forge.jar", null)

        // Exclusions are keyed by file name.
        val mods = ServerMods.classify(dir.resolve("mods"), "1.21.1", mapOf("crashy.jar" to "It stopped the server from starting."))
        val byFile = mods.associateBy { it.file.name }
        assertEquals(setOf("api.jar", "lib.jar"), mods.filter { it.onServer }.map { it.file.name }.toSet())
        assertEquals("Fabric API", byFile.getValue("api.jar").name)
        assertEquals("Only needed on your PC", byFile.getValue("minimap.jar").reason)
        assertEquals("Made for another Minecraft version", byFile.getValue("old.jar").reason)
        assertEquals("It stopped the server from starting.", byFile.getValue("crashy.jar").reason)
        assertEquals("Not a Fabric mod", byFile.getValue("forge.jar").reason)

        val target = dir.resolve("server/mods").also(Files::createDirectories)
        // stale.jar is not in the chosen set, so sync deletes it.
        Files.writeString(target.resolve("stale.jar"), "x")
        ServerMods.sync(mods, target)
        assertEquals(listOf("api.jar", "lib.jar"), Files.list(target).map { it.name }.sorted().toList())
        // Maps each synced file name to the id in its fabric.mod.json.
        assertEquals(mapOf("api.jar" to "fabric-api", "lib.jar" to "lib"), ServerMods.ids(target))
    }
}
