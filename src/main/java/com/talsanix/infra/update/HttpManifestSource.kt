/*
 * Fetches a manifest and its detached signature over HTTP. get maps 404 to null and any other
 * non-2xx status to HttpStatusException; fetch requires the manifest but lets the signature be
 * null, and it uses the manifest URL as the base URI.
 */
package com.talsanix.infra.update

import com.talsanix.core.install.HttpStatusException
import com.talsanix.core.service.FetchedManifest
import com.talsanix.core.service.ManifestSource
import java.net.URI
import okhttp3.OkHttpClient
import okhttp3.Request

/** GETs the client manifest and `<url>.sig` (absent when the server answers 404). */
class HttpManifestSource(private val client: OkHttpClient) : ManifestSource {
    override fun fetch(location: String): FetchedManifest =
        FetchedManifest(get(location) ?: throw HttpStatusException(NOT_FOUND, location), get("$location.sig"), URI(location))

    private fun get(url: String): ByteArray? = client.newCall(Request.Builder().url(url).build()).execute().use { response ->
        when {
            response.code == NOT_FOUND -> null
            !response.isSuccessful -> throw HttpStatusException(response.code, url)
            else -> response.body!!.bytes()
        }
    }

    private companion object {
        const val NOT_FOUND = 404
    }
}
