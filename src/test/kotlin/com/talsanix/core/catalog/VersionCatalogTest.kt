/*
 * Builds a version catalog over a disk cache and a real downloader chain, then checks each
 * loader's entry list. Releases are compared after dropping entries typed SNAPSHOT, so each
 * expected list gives release order with the newest first. Snapshot-typed entries stay in
 * entries() and can come first, as the first NeoForge entry does. The same catalog also answers
 * latestFabricLoader().
 */
package com.talsanix.core.catalog

import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import com.talsanix.infra.download.HybridDownloader
import com.talsanix.infra.download.OkHttpDownloader
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import okhttp3.OkHttpClient
import org.junit.jupiter.api.io.TempDir

/** The loaders' version lists as the stand-in hosts serve them (./test). */
class VersionCatalogTest {
    @Test
    fun `lists are newest first with snapshots marked for the picker's filter`(@TempDir dir: Path) {
        val catalog = VersionCatalog(CachedText(dir, HybridDownloader(OkHttpDownloader(OkHttpClient()))))
        // Local helper that drops SNAPSHOT entries the same way the picker's filter does, so every
        // expected list below holds only stable choices.
        fun releases(loader: Loader) = catalog.entries(loader).filter { it.type != ReleaseType.SNAPSHOT }.map { it.choice }

        assertEquals(listOf("1.21.11", "1.21.1", "1.20.1"), releases(Loader.FABRIC).map { it.minecraft })
        assertEquals(
            listOf(VersionChoice("1.21.1", Loader.FORGE, "52.1.0"), VersionChoice("1.20.1", Loader.FORGE, "47.4.0"), VersionChoice("1.20.1", Loader.FORGE, "47.3.0")),
            releases(Loader.FORGE),
        )
        val neoForge = catalog.entries(Loader.NEOFORGE)
        // The first NeoForge entry is a beta for 1.21.11. Because it is typed SNAPSHOT, releases()
        // drops it and only the 21.1 builds remain.
        assertEquals(VersionChoice("1.21.11", Loader.NEOFORGE, "21.11.38-beta"), neoForge.first().choice)
        assertEquals(ReleaseType.SNAPSHOT, neoForge.first().type)
        assertEquals(listOf("21.1.211", "21.1.209"), releases(Loader.NEOFORGE).map { it.loaderVersion })
        // Only membership is checked here, so this choice can sit anywhere in the release list.
        assertTrue(VersionChoice("1.21.1", Loader.OPTIFINE, "HD_U_J1") in releases(Loader.OPTIFINE))
        assertEquals("0.18.1", catalog.latestFabricLoader())
    }
}
