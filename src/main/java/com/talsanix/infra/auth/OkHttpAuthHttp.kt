/*
 * Carries the sign-in flow's HTTP calls over OkHttp and saves downloaded files. send builds one
 * request, adds User-Agent and then the caller's headers, and returns the status and body text
 * whatever the status was, leaving error handling to the caller. download throws
 * HttpStatusException on a non-2xx status and otherwise streams the body into a `.download`
 * sibling before moving it over the target.
 */
package com.talsanix.infra.auth

import com.talsanix.core.auth.AuthHttp
import com.talsanix.core.auth.AuthResponse
import com.talsanix.core.install.HttpStatusException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** [AuthHttp] over the shared OkHttp client, sending [userAgent] on every request. */
class OkHttpAuthHttp(private val client: OkHttpClient, private val userAgent: String) : AuthHttp {
    override fun send(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
        contentType: String?,
    ): AuthResponse {
        // Without a body, POST and PUT still get an empty one with no media type, because OkHttp's
        // Builder.method rejects a null body for them; other methods send none.
        val requestBody = body?.toRequestBody(contentType?.toMediaTypeOrNull())
            ?: if (method == "POST" || method == "PUT") ByteArray(0).toRequestBody(null) else null
        val builder = Request.Builder().url(url).method(method, requestBody).header("User-Agent", userAgent)
        // Caller headers are set after User-Agent, and header() replaces a same-named header, so a
        // User-Agent in headers wins.
        headers.forEach { (k, v) -> builder.header(k, v) }
        client.newCall(builder.build()).execute().use { response ->
            return AuthResponse(response.code, response.body?.string().orEmpty())
        }
    }

    override fun download(url: String, target: Path) {
        target.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        val tmp = target.resolveSibling(target.fileName.toString() + ".download")
        try {
            val request = Request.Builder().url(url).header("User-Agent", userAgent).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw HttpStatusException(response.code, url)
                response.body!!.byteStream().use { Files.copy(it, tmp, StandardCopyOption.REPLACE_EXISTING) }
            }
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            Files.deleteIfExists(tmp)
        }
    }
}
