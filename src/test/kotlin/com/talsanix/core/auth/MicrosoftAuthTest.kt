/*
 * Runs MicrosoftAuth over OkHttp against the sign-in services the tests use. A device code returns
 * null before approval and a grant after, completeSignIn turns that grant into a session, and the
 * access token then drives the skin and cape calls. Reused or invented codes and an expired token
 * must raise the matching AuthException.
 */
package com.talsanix.core.auth

import com.talsanix.infra.auth.OkHttpAuthHttp
import okhttp3.OkHttpClient
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** What the stand-in Microsoft, Xbox and Minecraft services refuse, and the profile changes the app tests don't make. */
class MicrosoftAuthTest {
    @TempDir
    lateinit var dir: Path

    private val auth = MicrosoftAuth(OkHttpAuthHttp(OkHttpClient(), userAgent = "Fireout-Client/test"), "test-client")

    @Test
    fun `spent and made-up codes and expired tokens are refused, a real skin resets and a cape hides`() {
        val code = auth.startDeviceCode()
        // The first poll returns null; the second gives the grant that completeSignIn turns into a
        // session.
        assertNull(auth.pollDeviceCode(code))
        val token = auth.completeSignIn(assertNotNull(auth.pollDeviceCode(code))).session.accessToken
        // Once redeemed, the same device code is refused.
        assertFailsWith<AuthException.Refused> { auth.pollDeviceCode(code) }
        assertFailsWith<AuthException.Refused> { auth.redeemCode("made-up", Pkce.create(), "http://localhost:1") }
        assertFailsWith<AuthException.SignInAgain> { auth.profiles.profile("expired") }

        val skin = dir.resolve("skin.png")
        // A 64×64 ARGB PNG with one coloured pixel is uploaded with the slim model.
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB).apply { setRGB(3, 3, 0xFF123456.toInt()) }, "png", skin.toFile())
        val uploaded = assertNotNull(auth.profiles.uploadSkin(token, skin, slim = true).activeSkin)
        // Resetting gives an active skin whose URL differs from the uploaded one.
        assertNotEquals(uploaded.url, auth.profiles.resetSkin(token).activeSkin?.url)

        assertFailsWith<AuthException.Refused> { auth.profiles.showCape(token, "not-owned") }
        assertNull(auth.profiles.hideCape(token).activeCape)
        // A fresh profile read shows the hidden cape was kept.
        assertNull(assertNotNull(auth.profiles.profile(token)).activeCape)
    }
}
