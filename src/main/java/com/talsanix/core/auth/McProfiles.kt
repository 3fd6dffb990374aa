/*
 * Calls the Minecraft services profile endpoints with a bearer token and turns each JSON answer
 * into an McProfile. Every request goes through call. checked then maps the status to JSON or to
 * an exception, and parse builds the profile. profile alone treats 404 as "no profile" rather than
 * a failure. No token is kept here, so callers pass a current one on every call.
 */
package com.talsanix.core.auth

import com.talsanix.core.install.HttpStatusException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * The player profile on Minecraft services: read it, change or reset the skin, show or hide a cape.
 * Each change answers with the new profile. Blocking.
 */
class McProfiles(private val http: AuthHttp) {

    /** The profile, or null when the account owns no Minecraft profile. */
    fun profile(accessToken: String): McProfile? {
        val response = call("GET", "/minecraft/profile", accessToken)
        // This check comes before checked, which would turn a 404 into NoProfile.
        if (response.status == 404) return null
        return parse(checked(response))
    }

    fun uploadSkin(accessToken: String, file: Path, slim: Boolean): McProfile {
        // A random boundary makes it unlikely that the marker appears inside the PNG bytes.
        val boundary = "fireout-" + Pkce.randomToken()
        // Builds the multipart body by hand: the variant field, then the file part, then the
        // closing boundary with its trailing "--", each line ended by CRLF.
        val body = ByteArrayOutputStream().apply {
            write(
                ("--$boundary\r\nContent-Disposition: form-data; name=\"variant\"\r\n\r\n" +
                    (if (slim) "slim" else "classic") + "\r\n" +
                    "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"skin.png\"\r\n" +
                    "Content-Type: image/png\r\n\r\n").toByteArray(),
            )
            write(Files.readAllBytes(file))
            write("\r\n--$boundary--\r\n".toByteArray())
        }.toByteArray()
        return parse(checked(call("POST", "/minecraft/profile/skins", accessToken, body, "multipart/form-data; boundary=$boundary")))
    }

    fun resetSkin(accessToken: String): McProfile =
        parse(checked(call("DELETE", "/minecraft/profile/skins/active", accessToken)))

    fun showCape(accessToken: String, capeId: String): McProfile {
        val body = buildJsonObject { put("capeId", capeId) }.toString().toByteArray()
        return parse(checked(call("PUT", "/minecraft/profile/capes/active", accessToken, body, "application/json")))
    }

    fun hideCape(accessToken: String): McProfile =
        parse(checked(call("DELETE", "/minecraft/profile/capes/active", accessToken)))

    private fun call(method: String, path: String, token: String, body: ByteArray? = null, type: String? = null) =
        http.send(method, BASE + path, mapOf("Authorization" to "Bearer $token", "Accept" to "application/json"), body, type)

    private fun checked(response: AuthResponse): JsonObject {
        when {
            response.ok -> return Json.parseToJsonElement(response.body).jsonObject
            // A 401 means the token is no longer accepted, so the user has to sign in again.
            response.status == 401 -> throw AuthException.SignInAgain()
            response.status == 404 -> throw AuthException.NoProfile()
            // A 400 carries its reason in errorMessage when the body is JSON; otherwise the
            // message simply ends with a period.
            response.status == 400 -> {
                val reason = runCatching {
                    Json.parseToJsonElement(response.body).jsonObject["errorMessage"]?.jsonPrimitive?.contentOrNull
                }.getOrNull()
                throw AuthException.Refused("Minecraft services didn't accept that change" + (reason?.let { ": $it" } ?: "."))
            }
            else -> throw HttpStatusException(response.status, BASE)
        }
    }

    private fun parse(json: JsonObject): McProfile {
        // Both a missing key and a JSON null give null.
        fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull
        // Only the first skin with state ACTIVE is kept; the variant match ignores case, so "slim"
        // and "SLIM" both count as slim.
        val skin = json["skins"]?.jsonArray.orEmpty().map { it.jsonObject }
            .firstOrNull { it.text("state") == "ACTIVE" }
            ?.let { McSkin(it.text("id").orEmpty(), it.text("url").orEmpty(), it.text("variant").equals("SLIM", true)) }
        // Every cape is listed with its active flag, and a missing id or url becomes an empty
        // string.
        val capes = json["capes"]?.jsonArray.orEmpty().map { it.jsonObject }.map {
            McCape(it.text("id").orEmpty(), it.text("url").orEmpty(), it.text("state") == "ACTIVE", it.text("alias"))
        }
        return McProfile(json.text("id").orEmpty(), json.text("name").orEmpty(), skin, capes)
    }

    private companion object {
        const val BASE = "https://api.minecraftservices.com"
    }
}
