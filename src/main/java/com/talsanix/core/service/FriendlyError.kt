/*
 * Turns any launch failure into a FriendlyError through from(). from() walks the cause chain and
 * takes the first category that matches, in a fixed order: a FriendlyException's own error,
 * sign-in, full disk, damaged files, network, then a generic message. Only the damaged-files case
 * is marked repairable.
 */
package com.talsanix.core.service

import com.talsanix.core.auth.AuthException
import com.talsanix.core.install.HttpStatusException
import com.talsanix.core.vanilla.ChecksumMismatchException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.zip.ZipException
import kotlinx.serialization.SerializationException

/**
 * A failure told in plain words, with the one action that is most likely to fix it. [repairable]
 * failures are retried once with every file checked.
 */
data class FriendlyError(
    val title: String,
    val message: String,
    val action: FixAction,
    val details: String,
    val repairable: Boolean = false,
) {
    companion object {
        /** Maps any failure to a [FriendlyError]; the log keeps the stack trace, so [details] stays blank. */
        fun from(t: Throwable): FriendlyError {
            (t as? FriendlyException)?.let { return it.error }
            // Walks at most eight links, t included, which also ends a cause chain that loops back
            // on itself.
            val causes = generateSequence(t) { it.cause }.take(MAX_CAUSES).toList()
            // The order settles overlaps: a full disk found under a network error reports the
            // disk, and a damaged file found alongside a timeout reports damage.
            return when {
                // Only t itself is checked for AuthException, not its causes.
                t is AuthException -> FriendlyError("Couldn't sign in", t.message.orEmpty(), FixAction.OPEN_SETTINGS, "")
                causes.any { it.isDiskFull() } -> FriendlyError(
                    "Your disk is full",
                    "There isn't enough free space for the game files. Free some space and try again.",
                    FixAction.FREE_DISK_SPACE, "",
                )
                causes.any { it is ChecksumMismatchException || it is ZipException || it is SerializationException } ->
                    FriendlyError(
                        "Game files are damaged",
                        "Some game files are damaged or incomplete. Try again to download them afresh.",
                        FixAction.RETRY, "", repairable = true,
                    )
                causes.any {
                    it is UnknownHostException || it is ConnectException || it is SocketTimeoutException ||
                        it is HttpStatusException
                } -> FriendlyError(
                    "Couldn't download game files",
                    "The download server couldn't be reached. Check your internet connection and try again.",
                    FixAction.RETRY, "",
                )
                else -> FriendlyError(
                    "Couldn't start Minecraft",
                    t.message?.takeIf { it.isNotBlank() } ?: "Something went wrong (${t.javaClass.simpleName}).",
                    FixAction.RETRY, "",
                )
            }
        }

        private const val MAX_CAUSES = 8

        /**
         * Matches on the message text, e.g. an IOException whose message contains "No space left
         * on device"; other wordings don't count.
         */
        private fun Throwable.isDiskFull(): Boolean =
            this is IOException && message.orEmpty().let { "No space left" in it || "not enough space" in it }
    }
}
