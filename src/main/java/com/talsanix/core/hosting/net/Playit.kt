/*
 * Links this PC to a playit.gg account and keeps a Java-edition tunnel pointing at the local
 * server. Linking runs in order: newClaimCode, claimUrl for the user, claimStatus polled until
 * approved, then finishClaim stores the secret. Later, ensureClaim runs the agent until the API
 * reports its id, and ensureTunnel finds, creates or repoints the tunnel. Every API request goes
 * through call, which signs it with the stored secret when there is one. The secret file and
 * state.json in dir are the only shared state, and state.json's ids belong to the current secret.
 */
package com.talsanix.core.hosting.net

import com.talsanix.core.auth.AuthHttp
import com.talsanix.core.install.Downloader
import com.talsanix.core.platform.HostPlatform
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.SecureRandom

/**
 * playit.gg, which gives a hosted server a public address through its agent. Linking stores the
 * agent's secret in [secretFile]; the agent and tunnel ids live beside it in state.json.
 */
class Playit(private val http: AuthHttp, private val dir: Path) {
    /** The agent's secret, in the agent's own config form (`secret_key = "…"`). */
    val secretFile: Path get() = dir.resolve("playit.toml")
    /**
     * Linking is judged by the file's presence alone; its content is checked only when secret
     * reads it.
     */
    val linked: Boolean get() = Files.isRegularFile(secretFile)
    private val stateFile: Path get() = dir.resolve("state.json")

    /**
     * Five random bytes give a ten-character hex code.
     */
    fun newClaimCode(): String = ByteArray(CODE_BYTES).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }

    fun claimUrl(code: String): String = "$WEB/claim/$code"

    fun claimStatus(code: String): PlayitClaim {
        val data = call("/claim/setup", buildJsonObject {
            put("code", code); put("agent_type", "self-managed"); put("version", AGENT_VERSION)
        })
        // Each of the API's four claim states maps to one enum value; any other answer is an
        // error.
        return when (val state = data.jsonPrimitive.content) {
            "WaitingForUserVisit" -> PlayitClaim.WAITING_FOR_VISIT
            "WaitingForUser" -> PlayitClaim.WAITING_FOR_APPROVAL
            "UserAccepted" -> PlayitClaim.APPROVED
            "UserRejected" -> PlayitClaim.REJECTED
            else -> throw IOException("playit.gg answered $state")
        }
    }

    /** Trades an approved claim for the agent's secret and stores it. */
    fun finishClaim(code: String) {
        val secret = call("/claim/exchange", buildJsonObject { put("code", code) })
            .jsonObject.getValue("secret_key").jsonPrimitive.content
        Files.createDirectories(dir)
        // Written in the agent's own config form so the agent can read it through --secret_path.
        Files.writeString(secretFile, "secret_key = \"$secret\"\n")
        // Saved agent and tunnel ids belong to a previous secret, so they are dropped.
        Files.deleteIfExists(stateFile)
    }

    fun unlink() {
        Files.deleteIfExists(secretFile)
        Files.deleteIfExists(stateFile)
    }

    /** This PC's tunnel as playit.gg reports it now; null when there is none. */
    fun tunnelStatus(): PlayitTunnel? {
        // Without a secret or a saved tunnel id, no request is made.
        if (!linked) return null
        val id = state("tunnel_id") ?: return null
        return tunnels(id, state("agent_id")).firstOrNull()?.let(::toTunnel)
    }

    /**
     * Finds or creates this PC's Java-edition tunnel to 127.0.0.1:[port] (pointing it at [port]
     * when it changed). The first time, [onClaiming] is called and [claim] gives the agent id.
     */
    fun ensureTunnel(port: Int, claim: () -> String, onClaiming: () -> Unit): PlayitTunnel {
        // The claim runs only when no agent id is saved, and the id is saved at once so later
        // calls skip it.
        val agent = state("agent_id") ?: run {
            onClaiming()
            claim().also { save("agent_id", it) }
        }
        // The first tunnel of the Java type whose origin points at this agent counts as this PC's
        // tunnel.
        var tunnel = tunnels(null, agent).firstOrNull { t ->
            t["tunnel_type"]?.jsonPrimitive?.contentOrNull == TUNNEL_TYPE && origin(t)?.get("agent_id")?.jsonPrimitive?.contentOrNull == agent
        }
        if (tunnel == null) {
            val created = try {
                call("/tunnels/create", buildJsonObject {
                    put("name", "Fireout Client server"); put("tunnel_type", TUNNEL_TYPE)
                    put("port_type", "tcp"); put("port_count", 1)
                    put("origin", buildJsonObject {
                        put("type", "agent")
                        put("data", buildJsonObject { put("agent_id", agent); put("local_ip", LOCAL); put("local_port", port) })
                    })
                    put("enabled", true)
                })
            } catch (e: PlayitRefusal) {
                // An unverified account is returned as a problem rather than thrown; any other
                // refusal propagates.
                if (e.reason == "RequiresVerifiedAccount")
                    return PlayitTunnel(null, "Verify your e-mail with playit.gg (open the message it sent you), then start again.")
                throw e
            }
            val id = created.jsonObject.getValue("id").jsonPrimitive.content
            // Saved before the refetch, so a tunnel the API does not list yet is found on the next
            // call.
            save("tunnel_id", id)
            tunnel = tunnels(id, agent).firstOrNull() ?: return PlayitTunnel(null, "playit.gg is still setting up the tunnel.")
        } else {
            val id = tunnel.getValue("id").jsonPrimitive.content
            save("tunnel_id", id)
            // Only a changed local port triggers an update, for example a tunnel made for 25565
            // while the server now uses 25566.
            if (origin(tunnel)?.get("local_port")?.jsonPrimitive?.intOrNull != port) {
                call("/tunnels/update", buildJsonObject {
                    put("tunnel_id", id); put("local_ip", LOCAL); put("local_port", port)
                    put("agent_id", agent); put("enabled", true)
                })
                // If the refetch comes back empty, the old object is kept.
                tunnel = tunnels(id, agent).firstOrNull() ?: tunnel
            }
        }
        return toTunnel(tunnel)
    }

    /**
     * Runs the agent [exe] with the secret until playit.gg knows it (first time only), then stops
     * it; returns the agent id. [dir] holds the agent's log.
     */
    fun ensureClaim(dir: Path, exe: Path): String {
        Files.createDirectories(dir)
        val agent = ProcessBuilder(exe.toString(), "--secret_path", secretFile.toString(), "start")
            .directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("agent.log").toFile())).start()
        try {
            // The agent gets 60 seconds, polled once a second, to register.
            val deadline = System.currentTimeMillis() + CLAIM_WAIT_MS
            var last: Exception? = null
            while (System.currentTimeMillis() < deadline) {
                try {
                    // Any IOException, refusals included, just means not yet; the last one is kept
                    // for the final message.
                    call("/agents/rundata", JsonObject(emptyMap())).jsonObject["agent_id"]?.jsonPrimitive?.contentOrNull
                        ?.let { return it }
                } catch (e: IOException) { last = e }
                // An agent that has exited cannot register, so waiting ends early with its exit
                // code.
                check(agent.isAlive) { "playit.gg's agent stopped (exit ${agent.exitValue()})" }
                Thread.sleep(POLL_MS)
            }
            throw IOException("playit.gg didn't see this PC's agent" + (last?.message?.let { ": $it" } ?: ""))
        } finally {
            // The agent is stopped on every path, success included, since it runs here only to
            // register.
            agent.descendants().forEach { it.destroy() }
            agent.destroy()
        }
    }

    private fun tunnels(tunnelId: String?, agentId: String?): List<JsonObject> =
        call("/tunnels/list", buildJsonObject { put("tunnel_id", tunnelId); put("agent_id", agentId) })
            .jsonObject.getValue("tunnels").jsonArray.map { it.jsonObject }

    private fun origin(tunnel: JsonObject): JsonObject? =
        (tunnel["origin"] as? JsonObject)?.get("data") as? JsonObject

    private fun toTunnel(tunnel: JsonObject): PlayitTunnel {
        val alloc = tunnel["alloc"] as? JsonObject
        val data = alloc?.get("data") as? JsonObject
        // Only an allocated tunnel has an address, formed as domain:first port.
        return if (alloc?.get("status")?.jsonPrimitive?.contentOrNull == "allocated" && data != null) {
            val host = data.getValue("assigned_domain").jsonPrimitive.content
            PlayitTunnel("$host:${data.getValue("port_start").jsonPrimitive.content}", null)
        } else PlayitTunnel(null, "playit.gg is still giving the tunnel an address.")
    }

    /** POSTs to the API; returns `data` of a success, throws [PlayitRefusal] on a fail. */
    private fun call(path: String, body: JsonObject): JsonElement {
        val secret = secret()
        // Before linking, calls such as the claim go out without Authorization.
        val headers = if (secret != null) mapOf("Authorization" to "Agent-Key $secret") else emptyMap()
        val answer = http.send("POST", API + path, headers, body.toString().toByteArray(), "application/json")
        // A body that is not a JSON object is reported by its HTTP status.
        val reply = runCatching { Json.parseToJsonElement(answer.body).jsonObject }.getOrNull()
            ?: throw IOException("playit.gg answered ${answer.status}")
        // A missing data field becomes JSON null.
        val data = reply["data"] ?: JsonPrimitive(null as String?)
        // "success" returns data; "fail" throws PlayitRefusal with data as the reason, so callers
        // can match codes like RequiresVerifiedAccount; any other status is a plain IOException.
        return when (reply["status"]?.jsonPrimitive?.contentOrNull) {
            "success" -> data
            "fail" -> throw PlayitRefusal((data as? JsonPrimitive)?.contentOrNull ?: data.toString())
            else -> throw IOException("playit.gg: ${(data as? JsonPrimitive)?.contentOrNull ?: data}")
        }
    }

    /**
     * The secret is the text between the first two double quotes, so secret_key = "abc" gives abc;
     * no quotes or a blank value gives null.
     */
    private fun secret(): String? =
        if (!linked) null else Files.readString(secretFile).substringAfter('"', "").substringBefore('"').ifBlank { null }

    /**
     * A missing or unparsable state.json reads as no value.
     */
    private fun state(key: String): String? = runCatching {
        Json.parseToJsonElement(Files.readString(stateFile)).jsonObject[key]?.jsonPrimitive?.contentOrNull
    }.getOrNull()

    private fun save(key: String, value: String) {
        // Merges into the existing keys; an unreadable file starts from empty.
        val old = runCatching { Json.parseToJsonElement(Files.readString(stateFile)).jsonObject }.getOrNull() ?: JsonObject(emptyMap())
        Files.createDirectories(dir)
        Files.writeString(stateFile, JsonObject(old + (key to JsonPrimitive(value))).toString())
    }

    /** A `fail` answer of the API, with playit.gg's reason code. */
    class PlayitRefusal(val reason: String) : IOException("playit.gg refused: $reason")

    companion object {
        private const val API = "https://api.playit.gg"
        private const val WEB = "https://playit.gg"
        private const val AGENT_TAG = "v0.15.26"
        private const val AGENT_RELEASE = "https://github.com/playit-cloud/playit-agent/releases/download/$AGENT_TAG"
        private const val AGENT_VERSION = "Fireout Client"
        private const val TUNNEL_TYPE = "minecraft-java"
        private const val LOCAL = "127.0.0.1"
        private const val CODE_BYTES = 5
        private const val CLAIM_WAIT_MS = 60_000L
        private const val POLL_MS = 1000L

        /** The agent's release file for this PC, or null where playit.gg ships none we run. */
        private fun asset(): String? {
            // Both common spellings of x64 and ARM64 architecture names are accepted.
            val arch = System.getProperty("os.arch").orEmpty().lowercase()
            val x64 = arch == "amd64" || arch == "x86_64"
            val arm64 = arch == "aarch64" || arch == "arm64"
            return when (HostPlatform.current) {
                // Windows gets only the x64 build and Mac none, so agentAvailable is false there.
                HostPlatform.WINDOWS -> "playit-windows-x86_64-signed.exe".takeIf { x64 }
                HostPlatform.LINUX -> when { x64 -> "playit-linux-amd64"; arm64 -> "playit-linux-aarch64"; else -> null }
                HostPlatform.MAC -> null
            }
        }

        fun agentAvailable(): Boolean = asset() != null

        /** Downloads the pinned agent release into [dir] once; returns the executable. */
        fun ensureAgent(dir: Path, downloader: Downloader): Path {
            val name = asset() ?: error("playit.gg has no agent for this computer.")
            // Kept under a folder named for the release tag, so changing the tag downloads anew.
            val exe = dir.resolve(AGENT_TAG).resolve(name)
            // A non-empty file is taken as a finished download.
            if (Files.isRegularFile(exe) && Files.size(exe) > 0) return exe
            Files.createDirectories(exe.parent)
            // Downloaded beside the target and moved only when non-empty, so a broken download
            // never sits at exe.
            val part = exe.resolveSibling("$name.part")
            try {
                downloader.download("$AGENT_RELEASE/$name", part)
                check(Files.size(part) > 0) { "playit.gg's agent download was empty" }
                Files.move(part, exe, StandardCopyOption.REPLACE_EXISTING)
            } finally {
                // After a successful move this deletes nothing; after a failure it clears the
                // partial file.
                Files.deleteIfExists(part)
            }
            // Sets the execute bit so the downloaded file can be started as a program where the
            // platform requires it.
            exe.toFile().setExecutable(true)
            return exe
        }
    }
}
