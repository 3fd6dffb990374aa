/*
 * Checks the playit claim flow end to end over real HTTP through OkHttp. A claim code moves from
 * waiting-for-visit to waiting-for-approval once its claim URL is fetched, and a POST to that URL
 * plus "/reject" or "/accept" decides it. After an approved code is finished the account counts as
 * linked. ensureTunnel then creates the tunnel, calling the introduce callback exactly once, and a
 * later call for another port returns the same tunnel without running either callback.
 */
package com.talsanix.core.hosting.net

import com.talsanix.infra.auth.OkHttpAuthHttp
import com.talsanix.infra.download.OkHttpDownloader
import okhttp3.OkHttpClient
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** playit.gg's stand-in: the claim page decides a claim, its agent stand-in introduces this PC. */
class PlayitTest {
    @TempDir lateinit var tmp: Path

    @Test
    fun `a declined claim says so, and another port reuses the tunnel without introducing the PC again`() {
        val client = OkHttpClient()
        val http = OkHttpAuthHttp(client, "test")
        val playit = Playit(http, tmp.resolve("playit"))

        val declined = playit.newClaimCode()
        assertEquals(PlayitClaim.WAITING_FOR_VISIT, playit.claimStatus(declined))
        // Fetching the claim URL is the step that moves the code from WAITING_FOR_VISIT to
        // WAITING_FOR_APPROVAL.
        http.send("GET", playit.claimUrl(declined))
        assertEquals(PlayitClaim.WAITING_FOR_APPROVAL, playit.claimStatus(declined))
        http.send("POST", playit.claimUrl(declined) + "/reject")
        assertEquals(PlayitClaim.REJECTED, playit.claimStatus(declined))

        val code = playit.newClaimCode()
        http.send("GET", playit.claimUrl(code))
        http.send("POST", playit.claimUrl(code) + "/accept")
        assertEquals(PlayitClaim.APPROVED, playit.claimStatus(code))
        // finishClaim is called only after the status reads APPROVED, and linked is true after it.
        playit.finishClaim(code)
        assertTrue(playit.linked)

        val exe = Playit.ensureAgent(tmp.resolve("tools"), OkHttpDownloader(client))
        var introduced = 0
        // The first lambda runs the agent's claim in its own folder; the second counts
        // introductions, which must happen once.
        val tunnel = playit.ensureTunnel(25565, { playit.ensureClaim(tmp.resolve("agent"), exe) }, { introduced++ })
        assertNotNull(tunnel.address)
        assertEquals(1, introduced)
        assertEquals(tunnel, playit.tunnelStatus())
        // Another port points the same tunnel elsewhere, without introducing the PC again.
        assertEquals(tunnel, playit.ensureTunnel(25570, { error("claimed twice") }, { error("claimed twice") }))
    }
}
