/*
 * Builds mod jars in memory and writes them into a mods folder to check ModManager. It covers
 * reading Fabric, Quilt, Forge and NeoForge metadata, icons and nested jars, enabling and
 * disabling by rename, and the warnings computed for a chosen loader and Minecraft version. Every
 * jar goes through zip(), so each test decides exactly which metadata entries exist. list()
 * results are keyed by mod id here, and a jar without metadata still appears under an id taken
 * from its file name.
 */
package com.talsanix.core.content

import com.talsanix.core.model.Loader
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ModManagerTest {
    @TempDir
    lateinit var dir: Path

    private val mods get() = dir.resolve("mods")

    /**
     * Writes ByteArray content as-is and anything else through toString() as UTF-8. The result
     * serves both as a jar file and as a nested jar entry.
     */
    private fun zip(entries: Map<String, Any>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
            entries.forEach { (name, content) ->
                z.putNextEntry(ZipEntry(name))
                z.write(if (content is ByteArray) content else content.toString().toByteArray())
                z.closeEntry()
            }
        }
    }.toByteArray()

    /**
     * Creates the mods folder first, so any test can start with an empty temp directory.
     */
    private fun jar(name: String, entries: Map<String, Any>): Path {
        Files.createDirectories(mods)
        return Files.write(mods.resolve(name), zip(entries))
    }

    /**
     * depends is raw JSON placed as-is. extra goes inside the object right after it, so it must
     * begin with a comma. The name is the id in upper case.
     */
    private fun fabric(name: String, id: String, depends: String = "{}", extra: String = "") =
        jar(name, mapOf("fabric.mod.json" to """{"id":"$id","version":"1.0","name":"${id.uppercase()}","depends":$depends$extra}"""))

    @Test
    fun `reads the metadata of fabric, quilt, forge and neoforge jars`() {
        val icon = byteArrayOf(1, 2, 3)
        // The id of this nested jar must show up in the outer mod's provides, after the declared
        // "fabric".
        val module = zip(mapOf("fabric.mod.json" to """{"id":"fabric-events-v1","version":"1"}"""))
        // This fabric.mod.json has a line comment and a trailing comma, so the reader must accept
        // lenient JSON. Of the two icon paths, only the 128 entry exists in the jar, and icon()
        // returns those bytes.
        jar("api.jar", mapOf(
            "fabric.mod.json" to """{"id":"fabric-api","version":"0.9","name":"Fabric API","environment":"client",
                "icon":{"16":"a.png","128":"assets/big.png"},"provides":["fabric"],"depends":{"minecraft":["1.21","1.21.1"]},
                "jars":[{"file":"META-INF/jars/events.jar"}], // comments are fine
            }""",
            "assets/big.png" to icon,
            "META-INF/jars/events.jar" to module,
        ))
        // The .disabled suffix makes enabled false, and dedicated_server is reported as side
        // "server". The optional "extra" dependency is left out of depends, while the bare string
        // "minecraft" still becomes a key.
        jar("q.jar.disabled", mapOf("quilt.mod.json" to """{"quilt_loader":{"id":"qmod","version":"2",
            "metadata":{"name":"Q Mod","description":"quilted"},
            "depends":["minecraft",{"id":"qlib","versions":">=1"},{"id":"extra","optional":true}]},
            "minecraft":{"environment":"dedicated_server"}}"""))
        // The version placeholder is filled from the manifest's Implementation-Version, 4.5.6. The
        // non-mandatory jei dependency is left out, so depends holds only minecraft with its
        // range.
        jar("forge.jar", mapOf(
            "META-INF/mods.toml" to """
                modLoader="javafml"
                [[mods]]
                modId="fmod"
                version="${'$'}{file.jarVersion}"
                displayName="Forge Mod"
                [[dependencies.fmod]]
                modId="minecraft"
                mandatory=true
                versionRange="[1.20.1,1.21)"
                [[dependencies.fmod]]
                modId="jei"
                mandatory=false
            """.trimIndent(),
            "META-INF/MANIFEST.MF" to "Manifest-Version: 1.0\nImplementation-Version: 4.5.6\n",
        ))
        // neoforge.mods.toml sets loader NEOFORGE, and type="required" keeps geckolib in depends.
        jar("neo.jar", mapOf("META-INF/neoforge.mods.toml" to """
            [[mods]]
            modId="nmod"
            version="3"
            [[dependencies.nmod]]
            modId="geckolib"
            type="required"
        """.trimIndent()))
        // No metadata at all, yet the jar is listed with id "broken" and its file name as its
        // name.
        jar("broken.jar", mapOf("readme.txt" to "no metadata"))

        val list = ModManager(mods).list().associateBy { it.id }
        val api = list.getValue("fabric-api")
        assertEquals(listOf("Fabric API", "Forge Mod"), listOf(api.name, list.getValue("fmod").name))
        assertEquals("client" to Loader.FABRIC, api.side to api.loader)
        assertEquals(listOf("fabric", "fabric-events-v1"), api.provides)
        assertEquals(listOf("1.21", "1.21.1"), api.depends["minecraft"])
        assertContentEquals(icon, ModManager(mods).icon(api))

        val quilt = list.getValue("qmod")
        assertEquals(listOf("Q Mod", "server", "quilted"), listOf(quilt.name, quilt.side, quilt.description))
        assertEquals(setOf("minecraft", "qlib"), quilt.depends.keys)
        assertFalse(quilt.enabled)

        val forge = list.getValue("fmod")
        assertEquals(Loader.FORGE to "4.5.6", forge.loader to forge.version)
        assertEquals(mapOf<String, Any?>("minecraft" to "[1.20.1,1.21)"), forge.depends)
        assertEquals(Loader.NEOFORGE to setOf("geckolib"), list.getValue("nmod").let { it.loader to it.depends.keys })

        assertEquals("broken.jar", list.getValue("broken").name)
    }

    @Test
    fun `turns mods on and off by renaming and refuses to overwrite`() {
        val file = fabric("a.jar", "a")
        val manager = ModManager(mods)
        // Disabling renames the file to a.jar.disabled and returns the new path.
        val off = manager.setEnabled(file, false)
        assertEquals("a.jar.disabled", off.fileName.toString())
        assertFalse(manager.list().single().enabled)
        fabric("a.jar", "a")
        // A fresh a.jar now occupies the enabled name, so enabling the disabled copy throws
        // IOException instead of replacing it.
        assertFailsWith<java.io.IOException> { manager.enable(manager.read(off)) }
        Files.delete(mods.resolve("a.jar"))
        manager.setEnabled(manager.read(off), true)
        assertTrue(manager.list().single().enabled)
        // An empty file that is not a mod jar is rejected with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { manager.import(Files.writeString(dir.resolve("x.zip"), "")) }
    }

    @Test
    fun `warnings name wrong loader, version, duplicates, missing dependencies and server mods`() {
        fabric("api.jar", "fabric-api")
        // Of these dependencies only cloth-config is reported missing. The fabric lifecycle
        // module, minecraft and fabricloader are not. The minecraft 1.20.1 requirement instead
        // causes a version warning.
        fabric("uses-module.jar", "uses", """{"fabric-lifecycle-events-v1":"*","cloth-config":">=1","minecraft":"1.20.1","fabricloader":"*"}""")
        fabric("dup1.jar", "dup")
        fabric("dup2.jar", "dup")
        fabric("server.jar", "srv", extra = """, "environment":"server"""")
        jar("forge.jar", mapOf("META-INF/mods.toml" to "[[mods]]\nmodId=\"fmod\"\nversion=\"1\""))
        // The dependency of a disabled jar is not reported missing.
        fabric("off.jar.disabled", "off", """{"nothing-here":"*"}""")
        val manager = ModManager(mods)
        val list = manager.list()

        assertEquals(mapOf(mods.resolve("uses-module.jar") to listOf("cloth-config")), manager.missingDependencies(list))
        // Warnings for FABRIC on 1.21.1, grouped by file name. off.jar.disabled and api.jar get
        // none.
        val byFile = manager.warnings(list, Loader.FABRIC, "1.21.1").groupBy({ it.modFile.fileName.toString() }, { it.text })
        assertEquals(setOf("uses-module.jar", "dup1.jar", "dup2.jar", "server.jar", "forge.jar"), byFile.keys)
        // Two warnings for one jar: the missing cloth-config and the Minecraft 1.20.1 requirement.
        assertEquals(2, byFile.getValue("uses-module.jar").size)
        assertTrue(byFile.getValue("forge.jar").single().contains("Forge"))
        assertTrue(byFile.getValue("uses-module.jar").any { "cloth-config" in it })
        assertTrue(byFile.getValue("uses-module.jar").any { "1.20.1" in it })
        // The list holding only "uses" lacks fabric-api, so missing is true. The full list has it,
        // so missing is false.
        assertTrue(FabricApi.missing(list.filter { it.id == "uses" }))
        assertFalse(FabricApi.missing(list))
    }
}
