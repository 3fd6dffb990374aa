/*
 * Checks ModpackInstaller.prepare. It fetches the release for an optimisation profile through
 * ModpackReleases, downloads its mods into the install folder, and reports each stage through a
 * callback. A second call reuses the installed pack without a DOWNLOADING stage, and a pack
 * missing a jar is repaired. When releases can't be fetched, an installed pack is used and marked
 * offline, and with nothing installed the call raises IOException.
 */
package com.talsanix.core.modpacks

import com.talsanix.infra.auth.OkHttpAuthHttp
import com.talsanix.infra.download.OkHttpDownloader
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import okhttp3.OkHttpClient
import org.junit.jupiter.api.io.TempDir

/** Prepares BOOST FPS builds from the Supabase stand-in of stubs/. */
class ModpackInstallerTest {
    @TempDir
    lateinit var root: Path

    private val http = OkHttpClient()
    private val auth = OkHttpAuthHttp(http, "test")
    /**
     * Each call builds a new installer on the same folder, so anything carried between calls lives
     * only on disk.
     */
    private fun installer(key: String = "sb_publishable_stand_in", dir: Path = root) =
        ModpackInstaller(ModpackReleases(auth, "https://stand-in.supabase.co", key), OkHttpDownloader(http), dir) {}

    @Test
    fun `prepare installs a boost pack, repairs it, and falls back to it offline`() {
        val stages = mutableListOf<ModpackStage>()
        val prepared = installer().prepare(OptimisationProfile.PURE_FPS) { stages += it.stage }
        assertEquals(Triple(false, "1.21.11", "0.18.1"), Triple(prepared.offline, prepared.minecraft, prepared.loaderVersion))
        val mods = prepared.dir.resolve("mods")
        assertEquals(setOf("sodium-1.2.0.jar", "lithium-1.2.0.jar"), Files.list(mods).use { s -> s.map { it.fileName.toString() }.toList().toSet() })
        // A first install passes through every ModpackStage at least once.
        assertEquals(ModpackStage.entries.toSet(), stages.toSet())
        assertEquals("1.2.0", installer().installed(OptimisationProfile.PURE_FPS)?.version)

        stages.clear()
        installer().prepare(OptimisationProfile.PURE_FPS) { stages += it.stage }
        // The pack is already intact, so the second prepare skips downloading.
        assertFalse(ModpackStage.DOWNLOADING in stages)

        Files.delete(mods.resolve("lithium-1.2.0.jar"))
        // Deleting one jar is enough to make looksIntact false, and the next prepare restores it.
        assertFalse(installer().looksIntact(OptimisationProfile.PURE_FPS))
        installer().prepare(OptimisationProfile.PURE_FPS) {}
        assertTrue(installer().looksIntact(OptimisationProfile.PURE_FPS))

        // With a key the release service refuses, prepare falls back to the pack already in root
        // and reports offline.
        assertTrue(installer("wrong-key").prepare(OptimisationProfile.PURE_FPS) {}.offline)
        // A fresh folder has no pack to fall back on, so the refused key ends in IOException.
        assertFailsWith<IOException> { installer("wrong-key", root.resolve("fresh")).prepare(OptimisationProfile.ENHANCED) {} }
    }
}
