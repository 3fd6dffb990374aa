/*
 * Runs SkinShare.sync over OkHttp against the Supabase project whose URL and publishable key come
 * from the test build properties. It reads the shared table back through its REST endpoint. A
 * random player name keeps runs apart, and rows are looked up by the offline-mode UUID derived
 * from that name. The test covers a first share, an unchanged resync, a changed skin, withdrawal,
 * and both an unreachable table and an empty URL.
 */
package com.talsanix.core.skin

import com.talsanix.core.model.LocalAccount
import com.talsanix.core.model.SkinModel
import com.talsanix.infra.auth.OkHttpAuthHttp
import okhttp3.OkHttpClient
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.nio.file.Path
import java.util.Properties
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** Skin sharing against the stand-in Supabase project named by the test build properties. */
class SkinShareTest {
    @TempDir
    lateinit var dir: Path

    private val props = Properties().apply {
        // The properties resource must be on the test classpath. If it is missing, the !! fails
        // here with a NullPointerException rather than skipping the test.
        SkinShareTest::class.java.classLoader.getResourceAsStream("talsanix-build.properties")!!.use(::load)
    }
    private val url = props.getProperty("supabaseUrl")
    private val key = props.getProperty("supabasePublishableKey")
    private val http = OkHttpAuthHttp(OkHttpClient(), userAgent = "Fireout-Client/test")

    private fun png(name: String, rgb: Int): String = dir.resolve(name).also {
        // Only pixel (0,0) is set, so two calls with different rgb values produce different image
        // files.
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, rgb) }
        ImageIO.write(image, "png", it.toFile())
    }.toString()

    /**
     * Supabase's REST layer filters with column=eq.value. The body is a JSON array, "[]" when no
     * row matches.
     */
    private fun sharedRows(uuid: String) =
        http.send("GET", "$url/rest/v1/${SkinShare.TABLE}?player_uuid=eq.$uuid", mapOf("apikey" to key)).body

    @Test
    fun `sharing sends a changed skin once and withdraws it when turned off`() {
        val share = SkinShare(http, url, key, dir.resolve("skin-share.json"))
        val name = "Sharer" + (1000..9999).random()
        val account = LocalAccount(UUID.randomUUID().toString(), name, skinFilePath = png("a.png", -1), capeFilePath = null)
        // The offline-mode UUID is a name-based UUID of "OfflinePlayer:" followed by the player
        // name.
        val uuid = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()).toString()

        assertEquals(SkinShare.Outcome.Shared, share.sync(account, enabled = true))
        assertTrue(name in sharedRows(uuid))
        // Syncing the same account again reports nothing sent.
        assertEquals(SkinShare.Outcome.Unchanged, share.sync(account, enabled = true))
        val slim = account.copy(skinFilePath = png("b.png", 0xFF00FF00.toInt()), skinModel = SkinModel.ALEX)
        // A fresh instance on the same state file, given a different skin and the ALEX model,
        // shares again, and the row then records "slim".
        assertEquals(SkinShare.Outcome.Shared, SkinShare(http, url, key, dir.resolve("skin-share.json")).sync(slim, true))
        assertTrue("slim" in sharedRows(uuid))

        assertEquals(SkinShare.Outcome.Removed, share.sync(slim, enabled = false))
        assertEquals("[]", sharedRows(uuid))
        // Once the row is withdrawn, turning sharing off again has nothing to remove.
        assertEquals(SkinShare.Outcome.Unchanged, share.sync(slim, enabled = false))
        // A URL with no table behind it gives Failed as a value rather than throwing.
        assertIs<SkinShare.Outcome.Failed>(SkinShare(http, "$url/nothing-here", key, dir.resolve("other.json")).sync(account, true))
        // An empty URL counts as sharing not set up and reports Unchanged.
        assertEquals(SkinShare.Outcome.Unchanged, SkinShare(http, "", key, dir.resolve("none.json")).sync(account, true))
    }
}
