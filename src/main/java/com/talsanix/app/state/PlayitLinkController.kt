package com.talsanix.app.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsanix.core.hosting.net.Playit
import com.talsanix.core.hosting.net.PlayitClaim
import kotlin.concurrent.thread

/**
 * The one-time playit.gg link flow: opens the claim page in the browser and
 * polls until the link is approved, declined, cancelled or timed out.
 */
class PlayitLinkController(
    private val playit: Playit,
    private val notifications: NotificationCenter,
) {
    var linked by mutableStateOf(playit.linked)
        private set

    var linking by mutableStateOf<PlayitLinking?>(null)
        private set

    fun link(openBrowser: (String) -> Unit) {
        // Ignore the tap while a link attempt is still in flight; a failed
        // attempt may be retried.
        if (linking?.failed == false) return

        // Each attempt gets a fresh claim code, so a retry never reuses a failed claim.
        val code = playit.newClaimCode()
        val url = playit.claimUrl(code)
        // Locked like cancel, so the failure of an attempt that is ending can't land over this one.
        synchronized(this) { linking = PlayitLinking(url = url, message = "Opening playit.gg in your browser…", failed = false) }
        openBrowser(url)

        // Polling blocks, so it runs on a daemon thread that won't keep the app alive on exit.
        thread(isDaemon = true, name = "playit-link") {
            runCatching { waitForApproval(code, url) }
                .onSuccess {
                    linked = true
                    linking = null
                    notifications.post(NoticeKind.SUCCESS, "playit.gg linked", "Now verify your e-mail: open the message playit.gg sent you and click its link. Friends can join once it's verified.")
                }
                .onFailure {
                    // A newer attempt, or the link it made, keeps its own state.
                    synchronized(this) {
                        if (!linked && (linking == null || linking?.url == url)) linking = PlayitLinking(url, it.message ?: "Couldn't link playit.gg", failed = true)
                    }
                }
        }
    }

    /**
     * The polling loop notices on its next pass, within about two seconds, and ends by failing
     * with "Cancelled".
     */
    fun cancel() = synchronized(this) { linking = null }

    fun unlink() {
        playit.unlink()
        linked = false
    }

    private fun waitForApproval(code: String, url: String) {
        // Ten minutes; at one check every two seconds that is about 300 status requests.
        val deadline = System.currentTimeMillis() + TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            // A cancel, or a newer attempt with its own claim page, ends this one.
            if (linking?.url != url) error("Cancelled")
            when (playit.claimStatus(code)) {
                PlayitClaim.WAITING_FOR_VISIT ->
                    show(url, "Waiting for you to open the playit.gg page.")
                PlayitClaim.WAITING_FOR_APPROVAL ->
                    show(url, "Sign in and approve Fireout Client on playit.gg. Afterwards, verify your e-mail from playit.gg's message.")
                // The claim is finished before returning, so linked only turns true afterwards.
                PlayitClaim.APPROVED -> { playit.finishClaim(code); return }
                PlayitClaim.REJECTED -> error("The link was declined on playit.gg.")
            }
            // Sleeping after the check makes the first status request immediate.
            Thread.sleep(POLL_MS)
        }
        error("The link timed out. Try again.")
    }

    /** Shows [message] for the attempt at [url] unless a cancel or a newer attempt came in meanwhile. */
    private fun show(url: String, message: String) = synchronized(this) {
        if (linking?.url == url) linking = PlayitLinking(url, message)
    }

    private companion object {
        const val TIMEOUT_MS = 600_000L
        const val POLL_MS = 2_000L
    }
}
