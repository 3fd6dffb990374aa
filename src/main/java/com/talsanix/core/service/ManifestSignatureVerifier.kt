package com.talsanix.core.service

/** Checks a detached signature over manifest bytes. */
interface ManifestSignatureVerifier {
    /** False for a bad signature or an unreadable key. */
    fun verify(data: ByteArray, signature: ByteArray, publicKeyBase64: String): Boolean
}
