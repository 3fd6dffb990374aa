/*
 * Checks an Ed25519 signature over data with the JDK's provider. Any failure, such as bad base64,
 * a malformed key or an error while verifying, makes verify return false instead of throwing.
 */
package com.talsanix.infra.update

import com.talsanix.core.service.ManifestSignatureVerifier
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Ed25519 with the JDK. The key is base64 of a raw 32-byte public key or of an X.509 SubjectPublicKeyInfo.
 */
class Ed25519ManifestSignatureVerifier : ManifestSignatureVerifier {
    override fun verify(data: ByteArray, signature: ByteArray, publicKeyBase64: String): Boolean = runCatching {
        val raw = Base64.getDecoder().decode(publicKeyBase64.trim())
        // A 32-byte decode is a bare key, so the DER prefix is put in front to form a
        // SubjectPublicKeyInfo; any other length is passed on as an encoded SPKI.
        val spki = if (raw.size == RAW_KEY_SIZE) SPKI_PREFIX + raw else raw
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(spki))
        Signature.getInstance("Ed25519").run {
            initVerify(key)
            update(data)
            verify(signature)
        }
    }.getOrDefault(false)

    private companion object {
        const val RAW_KEY_SIZE = 32
        /** DER header of an Ed25519 SubjectPublicKeyInfo, followed by the 32 key bytes. */
        val SPKI_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
    }
}
