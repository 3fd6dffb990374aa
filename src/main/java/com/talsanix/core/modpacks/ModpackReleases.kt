/*
 * Asks the service's REST table for the newest build of a profile and turns the first returned row
 * into a ProfileRelease. configured gates every lookup. A bad status, an empty answer or a missing
 * field becomes an exception, which ModpackInstaller.prepare handles.
 */
package com.talsanix.core.modpacks

import com.talsanix.core.auth.AuthHttp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * The published BOOST FPS builds, read from the service's `modpack_releases` table:
 * `GET {url}/rest/v1/modpack_releases?profile=eq.<slug>&order=published_at.desc&limit=1` with the
 * publishable key, answering `[{version, minecraft, loader_version, url, sha256, file_size}]`.
 */
class ModpackReleases(
    private val authHttp: AuthHttp,
    private val supabaseUrl: String,
    private val publishableKey: String,
) {
    /** False when the build has no service address or key (BOOST FPS is then hidden). */
    val configured: Boolean get() = supabaseUrl.isNotBlank() && publishableKey.isNotBlank()

    /** The newest release of [profile]; throws when the service can't be reached or has none. */
    fun active(profile: OptimisationProfile): ProfileRelease {
        // Throws IllegalStateException rather than IOException when unconfigured; prepare catches
        // any Exception either way.
        check(configured) { "No download service is configured" }
        // trimEnd stops a base address that ends in '/' from producing a double slash, and select
        // asks only for the fields read below.
        val url = supabaseUrl.trimEnd('/') + "/rest/v1/modpack_releases?profile=eq." +
            URLEncoder.encode(profile.slug, StandardCharsets.UTF_8) +
            "&order=published_at.desc&limit=1&select=version,minecraft,loader_version,url,sha256,file_size"
        val response = authHttp.send("GET", url, mapOf("apikey" to publishableKey, "Authorization" to "Bearer $publishableKey"))
        if (!response.ok) throw IOException("The download service answered ${response.status}")
        // An empty array, or a first element that isn't a JSON object, gives the not-published
        // error.
        val row = (Json.parseToJsonElement(response.body) as JsonArray).firstOrNull() as? JsonObject
            ?: throw IOException("No ${profile.displayName} build is published yet")
        // Every field except file_size is required; a missing or JSON-null one aborts with its key
        // named in the message.
        fun text(key: String) = (row[key] as? JsonPrimitive)?.contentOrNull ?: throw IOException("The ${profile.displayName} release has no $key")
        return ProfileRelease(
            version = text("version"),
            sha256 = text("sha256").lowercase(),
            fileSize = (row["file_size"] as? JsonPrimitive)?.longOrNull,
            url = text("url"),
            minecraft = text("minecraft"),
            loaderVersion = text("loader_version"),
        )
    }
}
