/*
 * Makes a PKCE verifier and its S256 challenge from one shared SecureRandom. create takes a
 * 43-character random verifier, hashes its ASCII bytes with SHA-256 and base64url-encodes the
 * 32-byte digest without padding, which again gives 43 characters. randomToken also supplies the
 * multipart boundaries.
 */
package com.talsanix.core.auth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** A PKCE pair (RFC 7636, method S256): [challenge] is base64url(SHA-256([verifier])). */
data class Pkce(val verifier: String, val challenge: String) {
    companion object {
        private val random = SecureRandom()
        private val base64 = Base64.getUrlEncoder().withoutPadding()

        fun create(): Pkce {
            val verifier = randomToken()
            val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
            return Pkce(verifier, base64.encodeToString(digest))
        }

        /** 32 random bytes, base64url: 43 characters. */
        fun randomToken(): String = base64.encodeToString(ByteArray(32).also(random::nextBytes))
    }
}
