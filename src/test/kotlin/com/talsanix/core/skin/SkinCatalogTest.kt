package com.talsanix.core.skin

import com.talsanix.infra.download.HybridDownloader
import com.talsanix.infra.download.OkHttpApi
import com.talsanix.infra.download.OkHttpDownloader
import okhttp3.OkHttpClient
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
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
    fun `the gallery pages through distinct skins and searches by name`() {
        val first = catalog.searchGallery("")
        val cursor = assertNotNull(first.next)
        val second = catalog.searchGallery("", cursor)
        assertNull(second.next)
        val all = first.skins + second.skins
        assertEquals(all.size, all.map { it.textureHash }.toSet().size)
        assertTrue(all.size >= 20 && all.all { it.source == SkinSource.GALLERY })

        val knights = catalog.searchGallery("KNIGHT").skins
        assertEquals(listOf("Red Knight", "Blue Knight", "Lava Knight", "Cherry Knight"), knights.map { it.name })
        val file = catalog.download(knights.first())
        assertEquals(file, catalog.download(knights.first()))
        assertTrue(Files.size(file) > 0)

        val capes = catalog.galleryCapes("cherry")
        assertEquals(listOf("Cherry Blossom"), capes.map { it.name })
        SkinFiles.validateCape(catalog.downloadCape(capes.single()))
    }

    @Test
    fun `a player lookup finds their skin and cape, and nothing for unknown players or default skins`() {
        val alex = catalog.lookupUsername("stubalex").skins.single()
        assertEquals("StubAlex", alex.name)
        assertEquals(true, alex.slim)
        assertEquals(SkinSource.PLAYER, alex.source)
        SkinFiles.validateSkin(catalog.download(alex))
        assertEquals(1, catalog.profileCapes("StubSteve").size)
        assertEquals(emptyList(), catalog.profileCapes("StubAlex"))
        for (nobody in listOf("", "NoSuchPlayer", "DefaultDan")) {
            assertEquals(emptyList(), catalog.lookupUsername(nobody).skins, nobody)
        }
    }
}
