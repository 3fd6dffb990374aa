/*
 * Asks a remote checker whether a port of this machine can be reached from the internet, and turns
 * every outcome into a state plus details. Missing configuration, a failed send, a non-2xx status
 * or an unreadable body each give NOT_CHECKED with a reason, so callers can tell "couldn't check"
 * apart from "closed". Only a parsed JSON object yields REACHABLE or UNREACHABLE.
 */
package com.talsanix.core.hosting.net

import com.talsanix.core.auth.AuthHttp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Asks the project's backend to connect back to this PC's public address on a port:
 * `POST <supabaseUrl>/functions/v1/reachability {"port": N}` answers
 * `{"reachable": Boolean, "ip": String?, "error": String?}` after trying a status handshake there.
 */
class ReachabilityCheck(
    private val authHttp: AuthHttp,
    private val supabaseUrl: String,
    private val publishableKey: String,
) {
    /** Blocking; NOT_CHECKED (with the reason) when the check itself couldn't run. */
    fun check(port: Int): Pair<Reachability, ReachabilityResult?> {
        if (supabaseUrl.isBlank() || publishableKey.isBlank())
            return Reachability.NOT_CHECKED to ReachabilityResult(false, null, "the checker isn't configured")
        val answer = try {
            authHttp.send(
                "POST", supabaseUrl.trimEnd('/') + "/functions/v1/reachability",
                headers = mapOf("apikey" to publishableKey, "Authorization" to "Bearer $publishableKey"),
                body = """{"port":$port}""".toByteArray(), contentType = "application/json",
            )
        } catch (e: Exception) {
            return Reachability.NOT_CHECKED to ReachabilityResult(false, null, e.message ?: "no connection")
        }
        if (!answer.ok) return Reachability.NOT_CHECKED to ReachabilityResult(false, null, "the checker answered ${answer.status}")
        // Text that isn't JSON, and JSON that isn't an object, both fail inside runCatching and
        // become NOT_CHECKED here.
        val body = runCatching { Json.parseToJsonElement(answer.body).jsonObject }.getOrNull()
            ?: return Reachability.NOT_CHECKED to ReachabilityResult(false, null, "the checker's answer was unreadable")
        // Reachable is true only when the field holds a true boolean; a missing field or JSON null
        // gives false and so UNREACHABLE.
        val result = ReachabilityResult(
            reachable = body["reachable"]?.jsonPrimitive?.booleanOrNull == true,
            ip = body.text("ip"),
            error = body.text("error"),
        )
        return (if (result.reachable) Reachability.REACHABLE else Reachability.UNREACHABLE) to result
    }

    /**
     * Gives the primitive's content, or null for a missing key, a JSON null, or a value that is an
     * object or array.
     */
    private fun JsonObject.text(key: String): String? = (get(key) as? JsonPrimitive)?.contentOrNull
}
