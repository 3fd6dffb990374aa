package com.talsanix.core.auth

import com.talsanix.infra.auth.OkHttpAuthHttp
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Sign-in and profile changes against the stand-in Microsoft, Xbox and Minecraft services. */
class MicrosoftAuthTest {
    @TempDir
    lateinit var dir: Path

    private val browser = OkHttpClient.Builder().followRedirects(false).build()
    private val http = OkHttpAuthHttp(OkHttpClient(), userAgent = "Fireout-Client/test")
    private val auth = MicrosoftAuth(http, "test-client")

    private fun get(url: String) = browser.newCall(Request.Builder().url(url).build()).execute()

    private fun browserSignIn(): SignInResult {
        val pkce = Pkce.create()
        val state = Pkce.randomToken()
        LoopbackReceiver().use { receiver ->
            val page = get(auth.authorizeUrl(receiver.redirectUri, pkce, state))
            val location = assertNotNull(page.header("Location"))
            page.close()
            get(location).use { assertEquals(200, it.code) }
            val tokens = auth.redeemCode(receiver.await(state), pkce, receiver.redirectUri)
            return auth.completeSignIn(tokens)
        }
    }

    @Test
    fun `a browser sign-in gives the profile with its skin and capes, and refreshing rotates the token`() {
        val result = browserSignIn()
        assertEquals("StubPlayer", result.profile.name)
        assertTrue(result.profile.id.matches(Regex("[0-9a-f]{32}")))
        assertNotNull(result.profile.activeSkin)
        assertEquals(2, result.profile.capes.size)
        assertTrue(result.session.expiresAtMillis > System.currentTimeMillis())

        val refreshed = auth.refreshSignIn(result.refreshToken)
        assertEquals("StubPlayer", refreshed.profile.name)
        assertNotEquals(result.refreshToken, refreshed.refreshToken)
        assertFailsWith<AuthException.SignInAgain> { auth.refreshSignIn(result.refreshToken) }
        assertFailsWith<AuthException.Refused> { auth.redeemCode("made-up", Pkce.create(), "http://localhost:1") }
    }

    @Test
    fun `a device code sign-in polls until the code is approved`() {
        val code = auth.startDeviceCode()
        assertTrue(code.userCode.isNotBlank() && code.verificationUri.startsWith("https://"))
        assertNull(auth.pollDeviceCode(code))
        val tokens = assertNotNull(auth.pollDeviceCode(code))
        assertEquals("StubPlayer", auth.completeSignIn(tokens).profile.name)
        assertFailsWith<AuthException.Refused> { auth.pollDeviceCode(code) }
    }

    @Test
    fun `skin and cape changes show on the profile`() {
        val token = browserSignIn().session.accessToken
        val skin = dir.resolve("skin.png")
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB).apply { setRGB(3, 3, 0xFF123456.toInt()) }
        ImageIO.write(image, "png", skin.toFile())

        val uploaded = auth.profiles.uploadSkin(token, skin, slim = true)
        val active = assertNotNull(uploaded.activeSkin)
        assertTrue(active.slim)
        http.download(active.url, dir.resolve("served.png"))
        assertContentEquals(Files.readAllBytes(skin), Files.readAllBytes(dir.resolve("served.png")))

        val reset = auth.profiles.resetSkin(token)
        assertNotEquals(active.url, reset.activeSkin?.url)

        val other = uploaded.capes.first { !it.active }
        assertEquals(other.id, auth.profiles.showCape(token, other.id).activeCape?.id)
        assertEquals(other.id, auth.profiles.profile(token)?.activeCape?.id)
        assertNull(auth.profiles.hideCape(token).activeCape)
        assertFailsWith<AuthException.Refused> { auth.profiles.showCape(token, "not-owned") }
        assertFailsWith<AuthException.SignInAgain> { auth.profiles.profile("expired") }
    }
}
