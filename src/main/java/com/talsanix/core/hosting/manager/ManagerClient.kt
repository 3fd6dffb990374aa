/*
 * Sends requests to a session's manager process and reads the files it leaves in the session
 * folder. Every request reads control.json for the port and token, opens a fresh loopback socket,
 * writes one line and reads one line back. ask turns connection failures into a not-running
 * answer, while console returns null instead. When the manager is gone, logged reads console.log,
 * lastRun reads last-run.json, and kill falls back to the pid in control.json.
 */
package com.talsanix.core.hosting.manager

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path

/**
 * Talks to a session's manager process over 127.0.0.1. The port, token and pid are in the
 * session's control.json; each request is one JSON line (with the token) answered by one JSON line.
 */
class ManagerClient(private val sessionDir: Path) {

    /** Whether the manager answers with the right token. */
    fun alive(): Boolean = runCatching { ask("ping").ok }.getOrDefault(false)

    /** The status and the console lines from [since] on; null when the manager doesn't answer. */
    fun console(since: Int): ManagerStatus? = runCatching {
        json.decodeFromString(ManagerStatus.serializer(), request("status") { put("since", JsonPrimitive(since)) })
    }.getOrNull()

    /**
     * The lines console.log holds from [since] on (a line's index is its line number there), at most the
     * last [TAIL]: what the server printed after the manager stopped answering. Empty without a log.
     */
    fun logged(since: Int): List<ConsoleLine> = runCatching {
        val tail = ArrayDeque<ConsoleLine>()
        Files.lines(sessionDir.resolve(CONSOLE_LOG)).use { lines ->
            var index = 0
            lines.forEach { text ->
                if (index++ < since) return@forEach
                // index is 0-based and has already been advanced, so index - 1 is this line's
                // position.
                tail.addLast(ConsoleLine(index - 1, text))
                if (tail.size > TAIL) tail.removeFirst()
            }
        }
        tail.toList()
    }.getOrDefault(emptyList())

    /** How the last run ended, or null before the first run ends. */
    fun lastRun(): LastRun? = runCatching {
        json.decodeFromString(LastRun.serializer(), Files.readString(sessionDir.resolve(LAST_RUN)))
    }.getOrNull()

    /** Asks the server to save and stop ("stop" on its console). */
    fun stop(): ManagerAnswer = ask("stop")

    /** Kills the server at once; when the manager doesn't answer, kills the manager and its children. */
    fun kill() {
        if (ask("kill").ok) return
        // Without a readable pid in control.json, nothing is killed.
        val pid = runCatching { control().getValue("pid").jsonPrimitive.long }.getOrNull() ?: return
        ProcessHandle.of(pid).ifPresent { manager ->
            manager.descendants().forEach { it.destroyForcibly() }
            manager.destroyForcibly()
        }
    }

    /** Sends one line to the server's console. */
    fun command(text: String): ManagerAnswer = ask("command") { put("text", JsonPrimitive(text)) }

    /** Asks the manager to open the router port again. */
    fun remap(): ManagerAnswer = ask("remap")

    private fun ask(op: String, extra: MutableMap<String, JsonElement>.() -> Unit = {}): ManagerAnswer =
        try {
            json.decodeFromString(ManagerAnswer.serializer(), request(op, extra))
        } catch (e: IOException) {
            ManagerAnswer(false, "The server isn't running.")
        }

    private fun request(op: String, extra: MutableMap<String, JsonElement>.() -> Unit = {}): String {
        // The error is wrapped as an IOException so that ask reports a session without
        // control.json as not running.
        val control = try { control() } catch (e: Exception) { throw IOException("No manager for this session", e) }
        val body = JsonObject(buildMap {
            // Each request carries the token from control.json.
            put("token", control.getValue("token"))
            put("op", JsonPrimitive(op))
            // extra runs last, so it can add fields such as since or text, and it could overwrite
            // token and op.
            extra()
        })
        Socket().use { socket ->
            socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), control.getValue("port").jsonPrimitive.int), CONNECT_MS)
            socket.soTimeout = READ_MS
            val writer = socket.getOutputStream().bufferedWriter(Charsets.UTF_8)
            writer.write(body.toString() + "\n")
            writer.flush()
            // Only the first reply line is read. A connection closed before a line arrives gives
            // an IOException.
            return socket.getInputStream().bufferedReader(Charsets.UTF_8).readLine()
                ?: throw IOException("The manager closed the connection")
        }
    }

    private fun control(): JsonObject =
        Json.parseToJsonElement(Files.readString(sessionDir.resolve(CONTROL))).jsonObject

    companion object {
        const val CONTROL = "control.json"
        const val LAST_RUN = "last-run.json"
        const val CONSOLE_LOG = "console.log"
        private const val TAIL = 1000
        private const val CONNECT_MS = 1000
        private const val READ_MS = 5000
        private val json = Json { ignoreUnknownKeys = true }
    }
}
