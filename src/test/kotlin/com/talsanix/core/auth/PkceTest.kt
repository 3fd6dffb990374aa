/*
 * Recomputes the PKCE challenge from the verifier with SHA-256 and unpadded base64url and compares
 * it. It also checks that the verifier uses only URL-safe characters at 43 to 128 long, and that
 * verifiers and random tokens differ between calls.
 */
package com.talsanix.core.auth

import java.security.MessageDigest
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class PkceTest {
    @Test
    fun `challenge is the base64url SHA-256 of a fresh verifier`() {
        val pkce = Pkce.create()
        val digest = MessageDigest.getInstance("SHA-256").digest(pkce.verifier.toByteArray())
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest), pkce.challenge)
        assertTrue(pkce.verifier.matches(Regex("[A-Za-z0-9_-]{43,128}")), pkce.verifier)
        assertNotEquals(pkce.verifier, Pkce.create().verifier)
        assertNotEquals(Pkce.randomToken(), Pkce.randomToken())
    }
}
