/*
 * Checks how Libraries.files picks one computer's files from a version's library list, and how
 * Rules.allows reads rule lists. Entries are kept or dropped by their os rules. Native entries
 * choose a classifier from the natives map, with ${arch} filled in from the CPU. Entries with only
 * a Maven coordinate get a path built from it, and those with a repository url also get a download
 * URL.
 */
package com.talsanix.core.launch

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

class LibrariesTest {
    /**
     * The not-mac entry shows that a later rule overrides an earlier one: allow everywhere, then
     * disallow osx. The native entry names a classifier for linux and windows only.
     */
    private val version = Json.parseToJsonElement(
        """
        {"libraries": [
          {"name": "com.example:common:1.0", "downloads": {"artifact": {"path": "com/example/common/1.0/common-1.0.jar", "url": "https://libraries.minecraft.net/com/example/common/1.0/common-1.0.jar", "sha1": "aa", "size": 3}}},
          {"name": "com.example:mac-only:1.0", "rules": [{"action": "allow", "os": {"name": "osx"}}], "downloads": {"artifact": {"path": "m.jar", "url": "https://x/m.jar"}}},
          {"name": "com.example:not-mac:1.0", "rules": [{"action": "allow"}, {"action": "disallow", "os": {"name": "osx"}}], "downloads": {"artifact": {"path": "n.jar", "url": "https://x/n.jar"}}},
          {"name": "org.lwjgl:lwjgl-platform:2.9.4", "natives": {"linux": "natives-linux", "windows": "natives-windows-${'$'}{arch}"}, "extract": {"exclude": ["META-INF/"]},
           "downloads": {"classifiers": {"natives-linux": {"path": "l.jar", "url": "https://x/l.jar"}, "natives-windows-64": {"path": "w64.jar", "url": "https://x/w64.jar"}}}},
          {"name": "net.fabricmc:fabric-loader:0.16.0", "url": "https://maven.fabricmc.net/"},
          {"name": "optifine:OptiFine:1.21_HD_U_J1"}
        ]}
        """,
    ).jsonObject

    @Test
    fun `os rules, arch natives and maven entries pick each computer's files`() {
        // Paths come out in library-list order, and the mac-only entry is dropped on linux.
        val linux = Libraries.files(version, os = "linux", arch = "amd64")
        assertEquals(
            listOf(
                "com/example/common/1.0/common-1.0.jar", "n.jar", "l.jar",
                "net/fabricmc/fabric-loader/0.16.0/fabric-loader-0.16.0.jar", "optifine/OptiFine/1.21_HD_U_J1/OptiFine-1.21_HD_U_J1.jar",
            ),
            linux.map { it.path },
        )
        // The extract excludes travel with the native file so they can be applied when it is
        // unpacked.
        assertEquals(listOf("META-INF/"), linux.single { it.natives }.exclude)
        // The URL is the repository base plus the group with dots turned into slashes, the
        // artifact, the version, and artifact-version.jar.
        assertEquals("https://maven.fabricmc.net/net/fabricmc/fabric-loader/0.16.0/fabric-loader-0.16.0.jar", linux[3].url)
        assertEquals(null, linux[4].url, "a library without url or downloads is made locally")

        // On osx the native entry has no natives key, so none of its classifiers is picked.
        val mac = Libraries.files(version, os = "osx", arch = "aarch64").map { it.path }
        assertTrue("m.jar" in mac && "n.jar" !in mac && "l.jar" !in mac)
        // amd64 fills ${arch} with 64, which selects the natives-windows-64 classifier.
        assertTrue("w64.jar" in Libraries.files(version, os = "windows", arch = "amd64").map { it.path })

        val features = Json.parseToJsonElement("""[{"action": "allow", "features": {"has_custom_resolution": true}}]""") as JsonArray
        assertTrue(Rules.allows(features, mapOf("has_custom_resolution" to true)))
        // A feature missing from the map does not match, so the allow rule doesn't apply and the
        // list disallows.
        assertFalse(Rules.allows(features, emptyMap()))
        val arch = Json.parseToJsonElement("""[{"action": "allow", "os": {"name": "windows", "arch": "x86"}}]""") as JsonArray
        assertTrue(Rules.allows(arch, os = "windows", arch = "x86"))
        // An os rule with an arch matches only that exact arch.
        assertFalse(Rules.allows(arch, os = "windows", arch = "amd64"))
    }
}
