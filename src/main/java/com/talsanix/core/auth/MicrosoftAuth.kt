/*
 * Drives the whole sign-in chain over AuthHttp. There are two entry paths. In the first,
 * authorizeUrl is built with a Pkce and a state, the redirect is awaited, and its code goes to
 * redeemCode. In the second, startDeviceCode is called and pollDeviceCode is polled until it
 * returns tokens. Both paths yield MsTokens. completeSignIn exchanges them, in order, for an Xbox
 * user token, an XSTS token, a Minecraft access token and the profile. refreshSignIn starts that
 * chain from a stored refresh token. Expected refusals become AuthException; unexpected statuses
 * become HttpStatusException.
 */
package com.talsanix.core.auth

import com.talsanix.core.install.HttpStatusException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.URLEncoder

/**
 * Microsoft sign-in for Minecraft: OAuth 2.0 on the consumers tenant (authorization code with PKCE and a
 * loopback redirect, or a device code), then Xbox user token → XSTS token → Minecraft services token →
 * profile. Blocking.
 */
class MicrosoftAuth(private val http: AuthHttp, private val clientId: String) {

    val configured: Boolean get() = clientId.isNotBlank()

    val profiles = McProfiles(http)

    /**
     * The same Pkce goes to redeemCode, whose verifier must hash to this challenge;
     * prompt=select_account asks the user to pick an account.
     */
    fun authorizeUrl(redirectUri: String, pkce: Pkce, state: String): String = "$LOGIN/authorize?" + form(
        "client_id" to clientId,
        "response_type" to "code",
        "redirect_uri" to redirectUri,
        "scope" to SCOPE,
        "code_challenge" to pkce.challenge,
        "code_challenge_method" to "S256",
        "state" to state,
        "prompt" to "select_account",
    )

    fun redeemCode(code: String, pkce: Pkce, redirectUri: String): MsTokens {
        val (status, json) = token(
            "grant_type" to "authorization_code",
            "code" to code,
            "redirect_uri" to redirectUri,
            "code_verifier" to pkce.verifier,
        )
        // A new sign-in has no earlier refresh token, so there is no fallback.
        if (status in 200..299) return tokens(json, null)
        throw AuthException.Refused("Microsoft didn't accept the sign-in (${json.text("error") ?: status}). Try again.")
    }

    fun startDeviceCode(): DeviceCode {
        // A non-2xx answer throws HttpStatusException. The three codes are required via !!, while
        // interval and expires_in default to 5 and 900 seconds.
        val json = parse(send("$LOGIN/devicecode", form("client_id" to clientId, "scope" to SCOPE)), "$LOGIN/devicecode")
        return DeviceCode(
            json.text("device_code")!!,
            json.text("user_code")!!,
            json.text("verification_uri")!!,
            json.text("interval")?.toIntOrNull() ?: 5,
            json.text("expires_in")?.toIntOrNull() ?: 900,
        )
    }

    /** The tokens once the user has entered the code; null while the sign-in is still pending. */
    fun pollDeviceCode(code: DeviceCode): MsTokens? {
        val (status, json) = token(
            "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
            "device_code" to code.deviceCode,
        )
        if (status in 200..299) return tokens(json, null)
        // Inside this throw when, the pending branches return null from the method and the other
        // branches yield the exception to throw; slow_down also gives null.
        throw when (json.text("error")) {
            "authorization_pending", "slow_down" -> return null
            "authorization_declined" -> AuthException.Cancelled()
            "expired_token" -> AuthException.Refused("The sign-in code has expired. Get a new code and try again.")
            else -> AuthException.Refused("Microsoft didn't accept the sign-in (${json.text("error") ?: status}). Try again.")
        }
    }

    /** Turns Microsoft tokens into a Minecraft session and profile. */
    fun completeSignIn(tokens: MsTokens): SignInResult {
        // Step one: the Microsoft access token is sent as an RPS ticket with the "d=" prefix, and
        // the answer's Token is the Xbox user token.
        val user = parse(
            send(
                XBOX_USER,
                buildJsonObject {
                    putJsonObject("Properties") {
                        put("AuthMethod", "RPS")
                        put("SiteName", "user.auth.xboxlive.com")
                        put("RpsTicket", "d=${tokens.accessToken}")
                    }
                    put("RelyingParty", "http://auth.xboxlive.com")
                    put("TokenType", "JWT")
                }.toString(),
                JSON,
            ),
            XBOX_USER,
        )
        // Step two exchanges the user token for an XSTS token for Minecraft services. A 401 is
        // handled before parse because its body carries an XErr code to explain.
        val xstsResponse = send(
            XSTS,
            buildJsonObject {
                putJsonObject("Properties") {
                    put("SandboxId", "RETAIL")
                    putJsonArray("UserTokens") { add(user.text("Token")) }
                }
                put("RelyingParty", "rp://api.minecraftservices.com/")
                put("TokenType", "JWT")
            }.toString(),
            JSON,
        )
        if (xstsResponse.status == 401) throw xboxRefusal(xstsResponse)
        val xsts = parse(xstsResponse, XSTS)
        // The user hash sits at DisplayClaims.xui[0].uhs; a missing piece makes !! throw.
        val userHash = xsts["DisplayClaims"]!!.jsonObject["xui"]!!.jsonArray[0].jsonObject.text("uhs")
        // Step three: the identity token joins the hash and the XSTS token as "XBL3.0
        // x=<uhs>;<token>".
        val loginResponse = send(
            MC_LOGIN,
            buildJsonObject { put("identityToken", "XBL3.0 x=$userHash;${xsts.text("Token")}") }.toString(),
            JSON,
        )
        if (loginResponse.status == 403) {
            throw AuthException.Refused("Minecraft services didn't accept this sign-in. Try again later.")
        }
        val login = parse(loginResponse, MC_LOGIN)
        val accessToken = login.text("access_token")!!
        // For example, expires_in 86400 sets the expiry 86 400 000 ms from now; a missing value
        // means one hour.
        val expiresIn = login["expires_in"]?.jsonPrimitive?.longOrNull ?: DEFAULT_EXPIRY_S
        val session = GameSession(accessToken, System.currentTimeMillis() + expiresIn * 1000)
        // A null profile means the account owns no Minecraft profile.
        val profile = profiles.profile(accessToken) ?: throw AuthException.NoProfile()
        return SignInResult(profile, tokens.refreshToken, session)
    }

    /** Signs in again from a stored refresh token; a refused token throws [AuthException.SignInAgain]. */
    fun refreshSignIn(refreshToken: String): SignInResult {
        val (status, json) = token("grant_type" to "refresh_token", "refresh_token" to refreshToken)
        // The old refresh token is passed as the fallback, so it is kept when the answer doesn't
        // issue a new one.
        if (status in 200..299) return completeSignIn(tokens(json, refreshToken))
        // A 400 or 401 means the stored token is no longer accepted, so only a new interactive
        // sign-in can continue.
        if (status == 400 || status == 401) throw AuthException.SignInAgain()
        throw HttpStatusException(status, "$LOGIN/token")
    }

    /** Calls the token endpoint; OAuth errors come back as a 4xx status with an `error` field. */
    private fun token(vararg params: Pair<String, String>): Pair<Int, JsonObject> {
        // client_id and scope go with every grant, ahead of the grant's own fields.
        val response = send("$LOGIN/token", form("client_id" to clientId, "scope" to SCOPE, *params))
        // Only a 5xx or a non-JSON body throws here; a 4xx is returned so callers can read the
        // OAuth error field.
        if (response.status >= 500) throw HttpStatusException(response.status, "$LOGIN/token")
        val json = runCatching { Json.parseToJsonElement(response.body).jsonObject }.getOrNull()
            ?: throw HttpStatusException(response.status, "$LOGIN/token")
        return response.status to json
    }

    private fun tokens(json: JsonObject, previousRefreshToken: String?) = MsTokens(
        json.text("access_token")!!,
        json.text("refresh_token") ?: previousRefreshToken ?: "",
        json["expires_in"]?.jsonPrimitive?.longOrNull ?: DEFAULT_EXPIRY_S,
    )

    private fun xboxRefusal(response: AuthResponse): AuthException {
        // text reads XErr as its content string, so a number and a quoted string both match the
        // codes below; an unreadable body gives the generic message.
        val code = runCatching { Json.parseToJsonElement(response.body).jsonObject.text("XErr") }.getOrNull()
        return AuthException.Refused(
            when (code) {
                "2148916233" -> "This Microsoft account has no Xbox profile yet. Sign in once at xbox.com, then try again."
                "2148916235" -> "Xbox Live isn't available in your country or region."
                "2148916236", "2148916237" -> "This account needs adult verification on xbox.com before it can play."
                "2148916238" -> "This is a child account. An adult must add it to a Microsoft family before it can play."
                else -> "Xbox Live didn't accept this account" + (code?.let { " (error $it)." } ?: ".")
            },
        )
    }

    private fun send(url: String, body: String, contentType: String = FORM): AuthResponse =
        http.send("POST", url, mapOf("Accept" to "application/json"), body.toByteArray(), contentType)

    /** A 2xx JSON answer; anything else means the service couldn't be used. */
    private fun parse(response: AuthResponse, url: String): JsonObject {
        // Serves the device-code, Xbox, XSTS and login calls, where any non-2xx answer not handled
        // beforehand is an unexpected failure.
        if (!response.ok) throw HttpStatusException(response.status, url)
        return Json.parseToJsonElement(response.body).jsonObject
    }

    private fun JsonObject.text(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    private fun form(vararg params: Pair<String, String>): String =
        params.joinToString("&") { (k, v) -> URLEncoder.encode(k, Charsets.UTF_8) + "=" + URLEncoder.encode(v, Charsets.UTF_8) }

    private companion object {
        const val LOGIN = "https://login.microsoftonline.com/consumers/oauth2/v2.0"
        const val XBOX_USER = "https://user.auth.xboxlive.com/user/authenticate"
        const val XSTS = "https://xsts.auth.xboxlive.com/xsts/authorize"
        const val MC_LOGIN = "https://api.minecraftservices.com/authentication/login_with_xbox"
        const val SCOPE = "XboxLive.signin offline_access"
        const val FORM = "application/x-www-form-urlencoded"
        const val JSON = "application/json"
        const val DEFAULT_EXPIRY_S = 3600L
    }
}
