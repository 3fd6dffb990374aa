/*
 * Looks up skins and capes from the gallery API and from Mojang's profile and session servers, and
 * turns the results into online skin and cape records. Every result is keyed by a texture hash,
 * which is then used to name cache files. Any entry whose hash is not plain alphanumeric is
 * dropped. download and downloadCape fetch a texture once into the cache and validate it on every
 * call.
 */
package com.talsanix.core.skin

import com.talsanix.core.install.Downloader
import com.talsanix.core.install.HttpApi
import com.talsanix.core.install.HttpStatusException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64

/**
 * Skins and capes to browse: the MineSkin gallery, a player's own skin and cape (Mojang API and session
 * server), and their textures, cached in [cacheDir]. Blocking.
 */
class SkinCatalog(private val api: HttpApi, private val downloader: Downloader, private val cacheDir: Path) {

    /** A page of gallery skins whose name matches [query] (blank: the newest); [cursor] is a page's `next`. */
    fun searchGallery(query: String, cursor: String? = null): SkinResults {
        // The filter parameter is added only for a non-blank trimmed query, and after only when a
        // cursor is passed.
        val url = "$MINESKIN/v2/skins?size=$PAGE_SIZE" +
            query.trim().takeIf { it.isNotEmpty() }?.let { "&filter=" + encode(it) }.orEmpty() +
            cursor?.let { "&after=" + encode(it) }.orEmpty()
        val json = parse(api.get(url))
        // Entries without a skin texture URL are skipped. When the texture has no hash, the URL's
        // last path segment stands in for it.
        val skins = json["skins"]?.jsonArray.orEmpty().mapNotNull { element ->
            val skin = element.jsonObject
            val texture = skin["texture"]?.jsonObject
            val textureUrl = texture?.get("url")?.jsonObject?.text("skin") ?: return@mapNotNull null
            val hash = texture["hash"]?.jsonObject?.text("skin") ?: textureUrl.substringAfterLast('/')
            // Any variant other than slim or classic leaves slim unknown.
            val slim = when (skin.text("variant")) {
                "slim" -> true
                "classic" -> false
                else -> null
            }
            OnlineSkin(skin.text("name")?.takeIf { it.isNotBlank() } ?: "Unnamed skin", hash, slim, SkinSource.GALLERY, textureUrl)
        }.filter { SAFE_HASH.matches(it.textureHash) }.distinctBy { it.textureHash }
        // The next cursor is taken from the after parameter of the links.next URL, and it is null
        // on the last page.
        val next = json["links"]?.jsonObject?.text("next")?.let { afterParam(it) }
        return SkinResults(skins, next)
    }

    /** The current skin of the player called [name]: none for a blank name, an unknown player or a default skin. */
    fun lookupUsername(name: String): SkinResults {
        val (player, textures) = textures(name) ?: return SkinResults(emptyList(), null)
        val skin = textures["SKIN"]?.jsonObject ?: return SkinResults(emptyList(), null)
        val url = skin.text("url") ?: return SkinResults(emptyList(), null)
        // A missing model means classic, so the result is false, never null.
        val slim = skin["metadata"]?.jsonObject?.text("model") == "slim"
        val found = OnlineSkin(player, url.substringAfterLast('/'), slim, SkinSource.PLAYER, url)
        return SkinResults(listOf(found).filter { SAFE_HASH.matches(it.textureHash) }, null)
    }

    /** The cape the player called [name] wears, if any. */
    fun profileCapes(name: String): List<OnlineCape> {
        val (player, textures) = textures(name) ?: return emptyList()
        val url = textures["CAPE"]?.jsonObject?.text("url") ?: return emptyList()
        return listOf(OnlineCape("$player's cape", url.substringAfterLast('/'), SkinSource.PLAYER, url))
            .filter { SAFE_HASH.matches(it.textureHash) }
    }

    /** The official capes the gallery knows, whose name contains [query]. */
    fun galleryCapes(query: String): List<OnlineCape> {
        // All capes are fetched and then filtered here. A blank query matches every cape, since
        // every name contains the empty string.
        val json = parse(api.get("$MINESKIN/v2/capes"))
        return json["capes"]?.jsonArray.orEmpty().mapNotNull { element ->
            val cape = element.jsonObject
            val url = cape.text("url") ?: return@mapNotNull null
            OnlineCape(cape.text("alias") ?: "Cape", url.substringAfterLast('/'), SkinSource.OFFICIAL, url)
        }.filter { SAFE_HASH.matches(it.textureHash) && it.name.contains(query.trim(), ignoreCase = true) }
            .distinctBy { it.textureHash }
    }

    /** The skin's texture file, downloaded once; throws when it isn't a valid skin. */
    fun download(skin: OnlineSkin): Path =
        fetch(skin.url, cacheDir.resolve("${skin.textureHash}.png")) { SkinFiles.validateSkin(it) }

    /** The cape's texture file, downloaded once; throws when it isn't a valid cape. */
    fun downloadCape(cape: OnlineCape): Path =
        fetch(cape.url, cacheDir.resolve("cape-${cape.textureHash}.png")) { SkinFiles.validateCape(it) }

    private fun fetch(url: String, target: Path, validate: (Path) -> Unit): Path {
        // A cached file is reused without downloading, but it is still validated below.
        if (!Files.isRegularFile(target)) downloader.download(url, target)
        try {
            validate(target)
        } catch (e: Exception) {
            // An invalid file is removed, so the next call downloads it afresh instead of failing
            // on the cache again.
            Files.deleteIfExists(target)
            throw e
        }
        return target
    }

    /** The player's exact name and the `textures` map of their profile; null when there is no such player. */
    private fun textures(name: String): Pair<String, JsonObject>? {
        if (name.isBlank()) return null
        val body = try {
            api.get("$MOJANG/users/profiles/minecraft/" + encode(name.trim()))
        } catch (e: HttpStatusException) {
            // Only a 404 means no such player, and other HTTP errors propagate.
            if (e.status == 404) return null else throw e
        }
        if (body.isBlank()) return null
        val player = parse(body)
        val id = player.text("id") ?: return null
        // The session profile is fetched by the player's id, not by name.
        val profile = parse(api.get("$SESSION/session/minecraft/profile/$id"))
        // The textures property holds base64 JSON, which is decoded and its textures object
        // returned.
        val value = profile["properties"]?.jsonArray.orEmpty().map { it.jsonObject }
            .firstOrNull { it.text("name") == "textures" }?.text("value") ?: return null
        val textures = parse(String(Base64.getDecoder().decode(value), Charsets.UTF_8))["textures"]?.jsonObject
            ?: return null
        // The name Mojang returns is preferred, so its exact spelling wins over the user's input.
        return (player.text("name") ?: name.trim()) to textures
    }

    /** The `after` cursor in a gallery `next` link. */
    private fun afterParam(link: String): String? =
        URI(link).rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("after=") }
            ?.let { URLDecoder.decode(it.removePrefix("after="), Charsets.UTF_8) }

    /**
     * Throws when the text is not a JSON object.
     */
    private fun parse(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    private fun JsonObject.text(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    /**
     * URLEncoder uses form encoding, which turns spaces into +. Swapping + for %20 makes "Steve
     * Alex" become "Steve%20Alex", which is valid in both paths and query strings.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

    private companion object {
        const val MINESKIN = "https://api.mineskin.org"
        const val MOJANG = "https://api.mojang.com"
        const val SESSION = "https://sessionserver.mojang.com"
        // Number of skins requested per gallery page.
        const val PAGE_SIZE = 24
        /** Texture hashes name cache files, so only plain ones are taken. */
        val SAFE_HASH = Regex("[0-9A-Za-z]+")
    }
}
