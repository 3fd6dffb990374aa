/*
 * Runs the whole self-update through the UpdateController that AppController creates, telling the
 * update host what to serve before each step with an empty POST. One controller keeps its state
 * through the whole sequence: a refused manifest, a download cut short, a cancelled retry, a
 * resumed download that is staged and verified, a throttled check, a failed manual check and
 * installation through the desktop opener. Each step starts from the state the step before it
 * left, so the order of the calls matters.
 */
package com.talsanix.app.state

import com.talsanix.app.AppPaths
import com.talsanix.app.Await
import com.talsanix.app.BuildInfo
import com.talsanix.app.TestHome
import com.talsanix.core.service.StagedUpdate
import com.talsanix.core.update.ReleaseManifests
import com.talsanix.core.update.Sha256
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.jupiter.api.BeforeAll
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/** The self-update through UpdateController as AppController builds it, against the update host stand-in. */
class UpdateControllerTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun home() {
            // Reading TestHome.dir once, before any test runs, sets up the test home before the
            // AppController inside the test is built.
            TestHome.dir
        }
    }

    /** Tells the update host stand-in what to serve next (stubs/README.md). */
    private fun standIn(query: String) = OkHttpClient().newCall(
        Request.Builder().url("${BuildInfo.updateMetadataUrl}/stand-in?$query").post(ByteArray(0).toRequestBody()).build(),
    ).execute().use { assertEquals(200, it.code) }

    /** The state once the check or download under way has ended. */
    private fun settled(updates: UpdateController): UpdateState {
        // Only Failed and Ready count as settled, so the wait goes on while a check is running or
        // the state is Downloading.
        Await.until("the update to settle") { updates.state is UpdateState.Failed || updates.state is UpdateState.Ready }
        return updates.state
    }

    @Test
    fun `a bad signature is refused, a cut, cancelled and resumed download is staged and handed to the opener`() {
        val app = AppController()
        val updates = app.updates
        assertTrue(updates.configured)

        standIn("manifest=tampered")
        app.checkUpdatesNow()
        val refused = assertIs<UpdateState.Failed>(settled(updates))
        assertEquals(
            "Couldn't check for updates: The update manifest's signature doesn't match; the update was refused",
            refused.message,
        )
        assertNull(refused.check)
        // The test takes items.first() as the newest notice, which here is the one this failed
        // check just posted.
        assertEquals(NoticeKind.ERROR to "Couldn't check for updates", app.notifications.items.first().let { it.kind to it.title })

        // A failed check retries as a check; the first download is cut short and keeps its part.
        standIn("manifest=signed&cut=100000")
        updates.retry()
        val cut = assertIs<UpdateState.Failed>(settled(updates))
        // With cut=100000 the host stops after 100000 of the 300000-byte asset, and the later
        // resume continues from that partial file.
        assertContains(cut.message, "stopped early (100000 of 300000 bytes)")
        val check = assertNotNull(cut.check)
        // This Failed state carries the check, and so the 0.1.5 manifest, which the hash
        // comparison further down uses again.
        assertEquals("0.1.5", check.manifest.version)

        // A failed download retries as a download, which can be cancelled (while the stand-in holds it back).
        standIn("hold=60000")
        updates.retry()
        assertIs<UpdateState.Downloading>(updates.state)
        // Time for the request to reach the stand-in, which holds it back: the cancel ends it at once,
        // not when the held connection times out.
        Thread.sleep(2000)
        updates.cancelDownload()
        Await.until("the cancel", seconds = 10) { updates.state is UpdateState.Failed }
        // The state must equal a new Failed built from the same message and the same check, so the
        // check is still there after the cancel and the next retry downloads again.
        assertEquals(UpdateState.Failed("Download cancelled. Finished parts are kept.", check), updates.state)

        updates.retry()
        val ready = assertIs<UpdateState.Ready>(settled(updates))
        // This log line shows that the retry went on from the 100000 bytes that the cut download
        // kept, rather than starting again from zero.
        assertContains(app.log.snapshot(), "Resuming the 0.1.5 update at 100000 bytes")
        val file = AppPaths.launcherRoot.resolve("updates/0.1.5/FireoutClient-0.1.5.bin")
        assertEquals(StagedUpdate("0.1.5", file), ready.staged)
        // The SHA-256 of the staged file must match the manifest's entry for this platform's asset
        // key.
        assertEquals(check.manifest.assets.getValue(ReleaseManifests.platformKey()).sha256, Sha256.of(file))
        val notice = app.notifications.items.first()
        assertEquals(
            "Update ready" to "Fireout Client 0.1.5 is downloaded and verified. Restart to install it.",
            notice.title to notice.message,
        )

        // An automatic check waits six hours after the last one; a failed check keeps the staged update.
        updates.check()
        // assertSame and not assertEquals: the throttled call must not even swap the state for an
        // equal copy.
        assertSame(ready, updates.state)
        standIn("manifest=tampered")
        app.checkUpdatesNow()
        // checkUpdatesNow does not wait out that interval. Its refused manifest still posts an
        // ERROR notice, yet the state stays the same Ready instance.
        assertSame(ready, settled(updates))
        assertEquals(NoticeKind.ERROR, app.notifications.items.first().kind)

        // Linux: the staged file goes to the desktop's opener (the stand-in's xdg-open, first on PATH).
        assertTrue(updates.install())
        // install() writes one log under logsDir whose name starts with update-0.1.5-, and
        // single() fails if there is none or more than one.
        val log = Files.list(AppPaths.logsDir).use { logs -> logs.toList() }
            .single { it.fileName.toString().startsWith("update-0.1.5-") }
        // The opener runs apart from the test, so the test polls its log until the line that names
        // the staged file appears.
        Await.until("the opener") { "xdg-open stand-in: $file" in Files.readString(log) }
    }
}
