/*
 * Runs text HTTP calls. get and postJson only build the request and share call, which adds
 * headers, executes, and returns the whole body as a string or throws HttpStatusException with the
 * request URL for any non-2xx status.
 */
package com.talsanix.infra.download

import com.talsanix.core.install.HttpApi
import com.talsanix.core.install.HttpStatusException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** [HttpApi] over OkHttp, sending [userAgent] on every call. */
class OkHttpApi(private val client: OkHttpClient, private val userAgent: String) : HttpApi {
    override fun get(url: String, headers: Map<String, String>): String =
        call(Request.Builder().url(url), headers)

    override fun postJson(url: String, json: String, headers: Map<String, String>): String =
        call(Request.Builder().url(url).post(json.toRequestBody("application/json".toMediaType())), headers)

    private fun call(builder: Request.Builder, headers: Map<String, String>): String {
        // User-Agent is set first, so a User-Agent given in headers replaces it, because header()
        // overwrites same-named headers.
        builder.header("User-Agent", userAgent)
        headers.forEach { (k, v) -> builder.header(k, v) }
        val request = builder.build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw HttpStatusException(response.code, request.url.toString())
            return response.body!!.string()
        }
    }
}
