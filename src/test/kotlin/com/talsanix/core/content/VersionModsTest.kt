/*
 * Checks VersionMods, which keeps a single mods folder and moves jars out and back as the played
 * Minecraft version changes. The lambda passed in maps jars to the Minecraft versions they
 * support, and jars it omits have no known versions. Each activate() call returns what changed:
 * jars put away, jars brought back, and newly added jars that do not fit the current version.
 */
package com.talsanix.core.content

import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class VersionModsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The stream from Files.list is closed through use.
     */
    private fun names(folder: Path): Set<String> =
        Files.list(folder).use { s -> s.map { it.fileName.toString() }.toList().toSet() }

    @Test
    fun `puts a version's mods away and brings them back, setting aside jars for other versions`() {
        val mods = Files.createDirectories(dir.resolve("mods"))
        Files.writeString(mods.resolve("sodium-1.21.jar"), "a")
        Files.writeString(mods.resolve("off.jar.disabled"), "b")
        val known = mapOf("sodium-1.21.jar" to listOf("1.21.1"), "old-1.20.jar" to listOf("1.20", "1.20.1"))
        // Only jars named in known get versions, so off.jar.disabled and any unknown jar get no
        // entry.
        val versionMods = VersionMods(dir) { jars -> jars.filter { it.fileName.toString() in known }.associateWith { known.getValue(it.fileName.toString()) } }
        fun play(mc: String) = versionMods.activate(VersionChoice(mc, Loader.FABRIC))

        // The first activation only records the state and moves nothing.
        val first = play("1.21.1")
        assertEquals(false, first.changed)

        Files.writeString(mods.resolve("old-1.20.jar"), "c")
        // A 1.20 jar added while 1.21.1 is active is reported incompatible and moved out of mods.
        val added = play("1.21.1")
        assertEquals(listOf("old-1.20.jar"), added.incompatible)
        assertEquals(setOf("sodium-1.21.jar", "off.jar.disabled"), names(mods))

        // Switching version puts away every jar of the old set, including the disabled one with no
        // versions, and brings back old-1.20.jar.
        val switched = play("1.20.1")
        assertEquals(setOf("off.jar.disabled", "sodium-1.21.jar"), switched.putAway.toSet())
        assertEquals(listOf("old-1.20.jar"), switched.broughtBack)
        assertEquals(setOf("old-1.20.jar"), names(mods))

        // Returning to 1.21.1 restores both of its files and reports a change.
        val back = play("1.21.1")
        assertTrue(back.changed)
        assertEquals(setOf("sodium-1.21.jar", "off.jar.disabled"), names(mods))
    }
}
