/*
 * Checks moving the launcher's data from an old folder name to a new one. PlatformDirs reports
 * legacyData only when that old folder exists. FolderMigration.adopt returns the folder to use,
 * whether it was moved, and a problem when the move failed. rewritePaths then replaces old folder
 * paths inside saved files under a directory and returns the files it changed.
 */
package com.talsanix.core.migration

import com.talsanix.core.platform.HostPlatform
import com.talsanix.core.platform.PlatformDirs
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FolderMigrationTest {
    @TempDir lateinit var home: Path

    @Test
    fun `only a legacy folder that exists is adopted, an existing target wins, and a failed move keeps the legacy folder`() {
        val dirs = PlatformDirs.of(HostPlatform.LINUX, home) { null }
        assertNull(dirs.legacyData)
        val legacyData = Files.createDirectories(home.resolve(".local/share/ADClient"))
        // A PlatformDirs made after the folder exists reports it, while the one made before it
        // still returned null.
        assertEquals(legacyData, PlatformDirs.of(HostPlatform.LINUX, home) { null }.legacyData)

        // A target that exists already wins; nothing moves.
        Files.createDirectories(dirs.data)
        assertEquals(FolderMigration.Outcome(dirs.data, moved = false), FolderMigration.adopt(legacyData, dirs.data))
        assertTrue(Files.exists(legacyData))

        // A move that fails keeps the legacy folder in use and tells why.
        val blocked = Files.writeString(home.resolve("blocked"), "")
        // A regular file can't hold a child folder, so this move fails. adopt then returns the
        // legacy path with moved false and a non-null problem.
        val failed = FolderMigration.adopt(legacyData, blocked.resolve("FireoutClient"))
        assertEquals(legacyData, failed.path)
        assertFalse(failed.moved)
        assertNotNull(failed.problem)
    }

    @Test
    fun `saved paths are rewritten as written and JSON-escaped, whole folder names only`() {
        val root = Files.createDirectories(home.resolve("data/launcher"))
        val unix = Path.of("/home/u/.local/share/ADClient")
        val windows = Path.of("C:\\Users\\u\\AppData\\Roaming\\ADClient")
        // Key b checks that ADClient2 isn't touched, since only whole folder names are replaced.
        // Key c holds a Windows path with backslashes doubled as JSON escapes them, and it must be
        // matched in that escaped form.
        Files.writeString(root.resolve("profiles.json"), """{"a":"/home/u/.local/share/ADClient/instances/x","b":"/home/u/.local/share/ADClient2/y","c":"C:\\Users\\u\\AppData\\Roaming\\ADClient\\skins\\s.png"}""")
        Files.writeString(root.resolve("favorite-servers.txt"), "C:\\Users\\u\\AppData\\Roaming\\ADClient\n")
        // This file holds no old path, so it must not be reported as changed.
        Files.writeString(root.resolve("untouched.json"), """{"a":"/elsewhere"}""")
        // This .md file keeps the old path and isn't reported, while the .json and .txt files are
        // rewritten.
        Files.writeString(root.resolve("notes.md"), "/home/u/.local/share/ADClient")

        val changed = FolderMigration.rewritePaths(
            home.resolve("data"),
            mapOf(unix to Path.of("/home/u/.local/share/FireoutClient"), windows to Path.of("C:\\Users\\u\\AppData\\Roaming\\FireoutClient")),
        )
        assertEquals(setOf(root.resolve("profiles.json"), root.resolve("favorite-servers.txt")), changed.toSet())
        assertEquals(
            """{"a":"/home/u/.local/share/FireoutClient/instances/x","b":"/home/u/.local/share/ADClient2/y","c":"C:\\Users\\u\\AppData\\Roaming\\FireoutClient\\skins\\s.png"}""",
            Files.readString(root.resolve("profiles.json")),
        )
        // In the .txt file the Windows path has single backslashes and is replaced as written.
        assertEquals("C:\\Users\\u\\AppData\\Roaming\\FireoutClient\n", Files.readString(root.resolve("favorite-servers.txt")))
        assertEquals("/home/u/.local/share/ADClient", Files.readString(root.resolve("notes.md")))
        // An empty mapping changes nothing and returns an empty list.
        assertEquals(emptyList(), FolderMigration.rewritePaths(home.resolve("data"), emptyMap()))
    }
}
