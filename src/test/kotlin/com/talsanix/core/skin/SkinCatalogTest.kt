/*
 * Checks SkinCatalog through real OkHttp clients. It pages the gallery by handing the first page's
 * cursor back for the second, downloads skins into the temporary cache, picks gallery capes by
 * name, and looks up players who should yield nothing.
 */
package com.talsanix.core.skin

import com.talsanix.infra.download.HybridDownloader
import com.talsanix.infra.download.OkHttpApi
import com.talsanix.infra.download.OkHttpDownloader
import okhttp3.OkHttpClient
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Browsing the stand-in gallery, Mojang API and session server. */
class SkinCatalogTest {
    @TempDir
    lateinit var cache: Path

    private val client = OkHttpClient()
    private val catalog by lazy {
        SkinCatalog(OkHttpApi(client, userAgent = "Fireout-Client/test"), HybridDownloader(OkHttpDownloader(client)), cache)
    }

    @Test
    fun `the gallery pages through distinct skins, downloads each once and finds capes by name`() {
        val first = catalog.searchGallery("")
        val cursor = assertNotNull(first.next)
        val second = catalog.searchGallery("", cursor)
        assertNull(second.next)
        val all = first.skins + second.skins
        // Equal sizes mean no texture hash appears twice across the two pages.
        assertEquals(all.size, all.map { it.textureHash }.toSet().size)
        assertTrue(all.size >= 20 && all.all { it.source == SkinSource.GALLERY })
        val file = catalog.download(all.first())
        // A second download of the same skin must give back the same path rather than a new file.
        assertEquals(file, catalog.download(all.first()))

        val capes = catalog.galleryCapes("cherry")
        assertEquals(listOf("Cherry Blossom"), capes.map { it.name })
        // The downloaded cape must pass the same size check that local cape files do.
        SkinFiles.validateCape(catalog.downloadCape(capes.single()))
    }

    @Test
    fun `a player lookup finds nothing for unknown players or default skins, and no capes for a player without`() {
        // A player with no capes gives an empty list, not an error.
        assertEquals(emptyList(), catalog.profileCapes("StubAlex"))
        // The empty name is included as well, and every case must give an empty list rather than
        // throw. The name doubles as the failure message, so a failing case identifies itself.
        for (nobody in listOf("", "NoSuchPlayer", "DefaultDan")) {
            assertEquals(emptyList(), catalog.lookupUsername(nobody).skins, nobody)
        }
    }
}
