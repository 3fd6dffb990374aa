/*
 * Wraps Modrinth's v2 HTTP API: it builds query strings and JSON bodies and decodes the answers
 * with a lenient Json. That Json skips unknown keys and substitutes declared defaults for nulls
 * and unknown enum values. Lookups by id or slug use GET, and lookups by file hash POST a list of
 * SHA-1s. Every request goes through HttpApi.
 */
package com.talsanix.core.modrinth

import com.talsanix.core.install.HttpApi
import com.talsanix.core.model.Loader
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/** The Modrinth API (v2): search, projects, versions, and versions by file hash. */
class ModrinthClient(private val api: HttpApi) {

    fun search(
        type: ProjectType,
        query: String,
        category: String?,
        gameVersion: String? = null,
        loader: String? = null,
        sort: SortIndex?,
        offset: Int,
        limit: Int,
    ): SearchResult {
        // Loader and category both become categories facets; null filters are dropped, while the
        // project type is always present.
        val facets = listOfNotNull(
            "project_type:${type.api}",
            loader?.let { "categories:$it" },
            gameVersion?.let { "versions:$it" },
            category?.let { "categories:$it" },
        )
        // Facets are an AND of ORs: one single-entry group per filter.
        val groups = JsonArray(facets.map { JsonArray(listOf(JsonPrimitive(it))) }).toString()
        // The facets JSON is URL-encoded whole as a single parameter, and a null sort falls back
        // to relevance.
        val url = "$BASE/search?query=${enc(query)}&facets=${enc(groups)}" +
            "&index=${(sort ?: SortIndex.RELEVANCE).api}&offset=$offset&limit=$limit"
        return JSON.decodeFromString(SearchResult.serializer(), api.get(url))
    }

    /** Category names Modrinth has for [type]. */
    fun categories(type: ProjectType): List<String> =
        (JSON.parseToJsonElement(api.get("$BASE/tag/category")) as JsonArray).map { it.jsonObject }
            .filter { it.text("project_type") == type.api }.mapNotNull { it.text("name") }.distinct()

    fun projectDetails(idOrSlug: String): ProjectDetails {
        val o = JSON.parseToJsonElement(api.get("$BASE/project/${enc(idOrSlug)}")).jsonObject
        val license = o["license"] as? JsonObject
        // The license uses its id unless that is blank or a LicenseRef id, in which case it uses
        // the license name. pageUrl falls back to "project" and to the given id or slug when the
        // answer lacks type or slug.
        return ProjectDetails(
            title = o.text("title").orEmpty(),
            loaders = (o["loaders"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
            license = license?.text("id")?.takeIf { it.isNotBlank() && !it.startsWith("LicenseRef") } ?: license?.text("name"),
            pageUrl = "https://modrinth.com/${o.text("project_type") ?: "project"}/${o.text("slug") ?: idOrSlug}",
        )
    }

    /** The project's versions, newest first, optionally only those for [loaders] and [gameVersions]. */
    fun versionsFor(idOrSlug: String, loaders: List<String>? = null, gameVersions: List<String>? = null): List<ProjectVersion> {
        // Each filter is sent as a URL-encoded JSON array; a null list omits its filter, while an
        // empty list sends an empty array.
        val filters = listOfNotNull(
            loaders?.let { "loaders=${enc(array(it))}" },
            gameVersions?.let { "game_versions=${enc(array(it))}" },
        )
        // Example: loaders [fabric] and game versions [1.21.1] give
        // ?loaders=%5B%22fabric%22%5D&game_versions=%5B%221.21.1%22%5D.
        val query = if (filters.isEmpty()) "" else filters.joinToString("&", prefix = "?")
        return JSON.decodeFromString(VERSIONS, api.get("$BASE/project/${enc(idOrSlug)}/version$query"))
    }

    fun version(id: String): ProjectVersion =
        JSON.decodeFromString(ProjectVersion.serializer(), api.get("$BASE/version/${enc(id)}"))

    /** The version each known SHA-1 file hash belongs to; unknown hashes are left out. */
    fun identify(sha1s: List<String>): Map<String, ProjectVersion> {
        // No hashes means no request is made; the answer is keyed by the hash that was sent.
        if (sha1s.isEmpty()) return emptyMap()
        val body = buildJsonObject {
            put("hashes", JsonArray(sha1s.map(::JsonPrimitive)))
            put("algorithm", "sha1")
        }
        return JSON.decodeFromString(BY_HASH, api.postJson("$BASE/version_files", body.toString()))
    }

    /** Per known SHA-1 file hash: the newest version of its project for [loaders] and [gameVersions]. */
    fun latestFor(sha1s: List<String>, loaders: List<String>, gameVersions: List<String>): Map<String, ProjectVersion> {
        if (sha1s.isEmpty()) return emptyMap()
        val body = buildJsonObject {
            put("hashes", JsonArray(sha1s.map(::JsonPrimitive)))
            put("algorithm", "sha1")
            put("loaders", JsonArray(loaders.map(::JsonPrimitive)))
            put("game_versions", JsonArray(gameVersions.map(::JsonPrimitive)))
        }
        // The body is the same as identify's plus loader and game-version filters, and it is
        // posted to the update endpoint.
        return JSON.decodeFromString(BY_HASH, api.postJson("$BASE/version_files/update", body.toString()))
    }

    /**
     * Null for a missing key, a non-primitive value or JSON null.
     */
    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    companion object {
        private const val BASE = "https://api.modrinth.com/v2"
        /**
         * Internal so that MrpackIndex decodes pack indexes with the same lenient settings.
         */
        internal val JSON = Json { ignoreUnknownKeys = true; coerceInputValues = true }
        private val VERSIONS = ListSerializer(ProjectVersion.serializer())
        private val BY_HASH = MapSerializer(String.serializer(), ProjectVersion.serializer())

        /** Modrinth's name for a loader that runs mods; null for those that don't. */
        fun loaderName(loader: Loader): String? = when (loader) {
            // The when is exhaustive over Loader, so adding a loader forces a decision here.
            Loader.FABRIC -> "fabric"
            Loader.FORGE -> "forge"
            Loader.NEOFORGE -> "neoforge"
            Loader.VANILLA, Loader.OPTIFINE -> null
        }

        /**
         * URLEncoder does form encoding, so spaces become '+'.
         */
        private fun enc(text: String): String = URLEncoder.encode(text, StandardCharsets.UTF_8)

        private fun array(items: List<String>): String = JsonArray(items.map(::JsonPrimitive)).toString()
    }
}
