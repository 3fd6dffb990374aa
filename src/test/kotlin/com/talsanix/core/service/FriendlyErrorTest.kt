/*
 * Checks how FriendlyError.from turns exceptions into a title, message, repairable flag and
 * FixAction. Checksum and zip failures are repairable with RETRY, and network and HTTP status
 * failures share the download title. A full disk and a sign-in failure point to their own fix. A
 * FriendlyException hands back its error unchanged, other exceptions keep their message, and one
 * with no message still gets non-blank text.
 */
package com.talsanix.core.service

import com.talsanix.core.auth.AuthException
import com.talsanix.core.install.HttpStatusException
import com.talsanix.core.vanilla.ChecksumMismatchException
import java.io.IOException
import java.net.UnknownHostException
import java.util.zip.ZipException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class FriendlyErrorTest {
    @Test
    fun `failures map to a plain message and the action that fixes them`() {
        val damaged = FriendlyError.from(ChecksumMismatchException("client.jar: SHA-1 x, expected y"))
        assertTrue(damaged.repairable)
        assertEquals(FixAction.RETRY, damaged.action)
        // The ZipException is only the cause of an IOException, so the mapping looks at causes
        // too.
        assertTrue(FriendlyError.from(IOException("unpack", ZipException("bad entry"))).repairable)

        val offline = FriendlyError.from(UnknownHostException("piston-meta.mojang.com"))
        assertEquals("Couldn't download game files", offline.title)
        assertFalse(offline.repairable)
        // An HTTP 503 gets the same title as an unknown host.
        assertEquals(offline.title, FriendlyError.from(HttpStatusException(503, "https://x")).title)

        assertEquals(FixAction.FREE_DISK_SPACE, FriendlyError.from(IOException("No space left on device")).action)
        assertEquals(FixAction.OPEN_SETTINGS, FriendlyError.from(AuthException.SignInAgain()).action)

        val known = FriendlyError("Version not found", "Pick another.", FixAction.RETRY, "")
        assertEquals(known, FriendlyError.from(FriendlyException(known)))
        assertEquals("boom", FriendlyError.from(IllegalStateException("boom")).message)
        assertTrue(FriendlyError.from(NullPointerException()).message.isNotBlank())
    }
}
