/*
 * Streams an input through a MessageDigest in 64 KiB chunks and renders the result as lower-case
 * hex. The caller owns the stream and must close it. %02x keeps leading zeros, so each byte gives
 * two characters, for example "0a".
 */
package com.talsanix.core.update

import java.io.InputStream
import java.security.MessageDigest

internal object Digests {
    fun hex(algorithm: String, input: InputStream): String {
        val md = MessageDigest.getInstance(algorithm)
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
