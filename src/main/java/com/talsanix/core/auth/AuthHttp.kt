/*
 * Abstracts the blocking HTTP transport of sign-in and profile calls, so callers inspect statuses
 * themselves.
 */
package com.talsanix.core.auth

import java.nio.file.Path

/**
 * The blocking HTTP client of sign-in and the web services. 4xx/5xx come back as a status;
 * only a transport failure throws.
 */
interface AuthHttp {
    /**
     * Sends one request and returns its status and text body; body and contentType stay null for
     * requests without a body.
     */
    fun send(
        method: String,
        url: String,
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
        contentType: String? = null,
    ): AuthResponse

    /** GETs [url] into [target], creating its parent folders; throws on a non-2xx answer. */
    fun download(url: String, target: Path)
}
