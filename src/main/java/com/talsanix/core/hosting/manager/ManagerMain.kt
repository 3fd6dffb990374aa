/*
 * Runs one server process from a session folder and keeps it observable until it exits. run starts
 * the server and several threads. A reader thread appends every output line to console.log, keeps
 * the newest lines in memory and scans them for readiness, start-up percent, a taken port and
 * suspect mod ids. A loopback control socket answers token-checked JSON requests, either with
 * status or by writing to the server's stdin, and a daemon thread maps and renews the router port.
 * On exit, the outcome goes to last-run.json, the session state is updated and the control file
 * removed.
 */
package com.talsanix.core.hosting.manager

import com.talsanix.core.hosting.HostState
import com.talsanix.core.hosting.ServerMods
import com.talsanix.core.hosting.net.NetworkProbe
import com.talsanix.core.hosting.net.Router
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.BufferedWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.SecureRandom
import kotlin.concurrent.thread
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.listDirectoryEntries
import kotlin.system.exitProcess

/**
 * The manager: a process of its own (started by [ManagerLauncher], no UI) that runs one session's
 * server so it outlives the launcher. It numbers the console lines across runs (console.log),
 * watches them, opens the router port, runs the playit.gg agent, answers [ManagerClient] on
 * 127.0.0.1, and writes last-run.json and the session's state when the server ends.
 */
class ManagerMain private constructor(private val sessionDir: Path) {
    /**
     * Read once at construction, so the session's config file must exist before the manager
     * starts.
     */
    private val config = ManagerConfig.decode(Files.readString(sessionDir.resolve(ManagerLauncher.CONFIG)))
    private val serverDir = sessionDir.resolve("server")
    private val consoleLog = sessionDir.resolve(ManagerClient.CONSOLE_LOG)
    private val lock = Any()
    /**
     * Only the newest KEEP lines stay here for status replies; it is guarded by lock because the
     * reader adds while control threads read.
     */
    private val held = ArrayDeque<ConsoleLine>()
    /**
     * Continues an earlier run's numbering: if console.log already holds 250 lines, the first new
     * line gets index 250, so a client's since value stays valid across restarts.
     */
    private var nextIndex = if (Files.isRegularFile(consoleLog)) Files.lines(consoleLog).use { it.count().toInt() } else 0
    private val suspects = linkedSetOf<String>()
    /**
     * Lines left in the window opened by a "Suspected Mod" line, during which any parenthesized id
     * counts.
     */
    private var suspectBlock = 0

    @Volatile private var ready = false
    @Volatile private var percent: Int? = null
    @Volatile private var lastLine: String? = null
    @Volatile private var portInUse = false
    @Volatile private var mapping: PortMapping? = null
    @Volatile private var mappingInProgress = false
    @Volatile private var router: Router? = null
    private lateinit var server: Process
    private lateinit var stdin: BufferedWriter

    private fun run() {
        // 24 random bytes, two hex digits each, give a 48-character token that every control
        // request must repeat.
        val token = ByteArray(TOKEN_BYTES).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        // Port 0 lets the system pick a free port, and binding to loopback keeps the socket off
        // the network.
        val control = ServerSocket(0, BACKLOG, InetAddress.getLoopbackAddress())
        // Crash reports modified before this moment belong to an older run and are ignored by
        // culprits.
        val startedAt = System.currentTimeMillis()
        // stderr is merged into stdout so one reader sees every line in the order the server wrote
        // it.
        server = ProcessBuilder(config.javaBin.toString(), "-Xmx${config.maxMemoryMb}M", "-jar", config.launchJar.toString(), "nogui")
            .directory(serverDir.toFile()).redirectErrorStream(true).start()
        stdin = server.outputStream.bufferedWriter()
        setState(HostState.RUNNING)
        val reader = thread(name = "server-output") { readOutput() }
        thread(isDaemon = true, name = "control") { serve(control, token) }
        // Started only when an agent binary is configured; its output is appended to playit.log
        // and never read here.
        val agent = config.playitBin?.let { bin ->
            ProcessBuilder(bin.toString(), "--secret_path", config.playitSecretFile.toString(), "start")
                .directory(sessionDir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(sessionDir.resolve("playit.log").toFile())).start()
        }
        if (config.mapPort) mapInBackground()
        // Written last, after the control thread is serving, so a client that finds this file can
        // connect at once, and written atomically so it is never read half-done.
        writeAtomically(ManagerClient.CONTROL, JsonObject(mapOf(
            "port" to JsonPrimitive(control.localPort), "token" to JsonPrimitive(token),
            "pid" to JsonPrimitive(ProcessHandle.current().pid()),
        )).toString())

        val exit = server.waitFor()
        // Joining the reader ensures every output line was scanned before culprits reads suspects
        // and portInUse.
        reader.join()
        // Children go first so nothing the agent spawned outlives it.
        agent?.let { it.descendants().forEach(ProcessHandle::destroy); it.destroy() }
        router?.close(config.port)
        // Any non-zero exit, including one from the kill request, counts as a crash and triggers
        // the culprit search.
        val clean = exit == 0
        val run = LastRun(
            exitCode = exit, clean = clean, culprits = if (clean) emptyList() else culprits(startedAt),
            portInUse = portInUse, endedAt = System.currentTimeMillis(),
        )
        writeAtomically(ManagerClient.LAST_RUN, Json.encodeToString(LastRun.serializer(), run))
        // State changes only after last-run.json is in place, so a client that sees a stopped or
        // crashed state can already read the outcome.
        setState(if (clean) HostState.STOPPED_CLEAN else HostState.CRASHED)
        Files.deleteIfExists(sessionDir.resolve(ManagerClient.CONTROL))
        // Closing makes the pending accept fail and the serve loop see isClosed, ending it.
        control.close()
    }

    private fun readOutput() {
        // Appends, so earlier runs' lines stay in console.log and match the numbering begun in
        // nextIndex.
        Files.newBufferedWriter(consoleLog, StandardOpenOption.CREATE, StandardOpenOption.APPEND).use { log ->
            server.inputStream.bufferedReader().forEachLine { text ->
                log.write(text); log.newLine(); log.flush()
                synchronized(lock) {
                    held.addLast(ConsoleLine(nextIndex++, text))
                    if (held.size > KEEP) held.removeFirst()
                }
                watch(text)
            }
        }
    }

    /** What a line tells about the server: ready, start-up percent, port taken, suspect mods. */
    private fun watch(text: String) {
        lastLine = text
        // Readiness ends start-up, so the percent is cleared rather than left at its last value.
        if (READY.containsMatchIn(text)) { ready = true; percent = null }
        // "Preparing spawn area: 42%" sets percent to 42.
        PERCENT.find(text)?.let { percent = it.groupValues[1].toInt() }
        if ("FAILED TO BIND TO PORT" in text) portInUse = true
        suspect(text)
    }

    private fun suspect(text: String) {
        // The window counts the "Suspected Mod" line itself: set to 6, then counted down below, so
        // it and the next five lines are searched for ids like (examplemod).
        if ("Suspected Mod" in text) suspectBlock = SUSPECT_LINES
        if (suspectBlock > 0) {
            suspectBlock--
            IN_PARENS.findAll(text).forEach { suspects += it.groupValues[1] }
        }
        // These patterns apply to every line, inside a window or not.
        MOD_NAMED.forEach { p -> p.findAll(text).forEach { suspects += it.groupValues[1] } }
    }

    /** The jars in mods/ whose mod ids the output or a crash report of this run named. */
    private fun culprits(startedAt: Long): List<String> {
        val reports = serverDir.resolve("crash-reports")
        if (Files.isDirectory(reports)) {
            // Only reports written since this run started count; resetting suspectBlock per report
            // keeps a window open at the end of one text from spilling into the next.
            reports.listDirectoryEntries("*.txt").filter { it.getLastModifiedTime().toMillis() >= startedAt }
                .forEach { report -> suspectBlock = 0; Files.readAllLines(report).forEach(::suspect) }
        }
        // Mods whose id, the map value, was named anywhere are kept, and their keys returned.
        return ServerMods.ids(serverDir.resolve("mods"))
            .filterValues { it in suspects }.keys.toList()
    }

    /**
     * Synchronized so two callers cannot both see mappingInProgress false and start two mapping
     * threads.
     */
    @Synchronized
    private fun mapInBackground() {
        if (mappingInProgress) return
        mappingInProgress = true
        thread(isDaemon = true, name = "port-mapping") {
            try {
                // A router found once is reused by later remaps and by the close in run.
                val found = router ?: Router.find()
                router = found
                val lan = NetworkProbe.lanAddress()
                // No router, no LAN address or a failed open all give a PortMapping with a null
                // method, which also keeps the renewal loop from running.
                mapping = if (found != null && lan != null && runCatching { found.open(config.port, lan) }.isSuccess)
                    PortMapping(found.method, found.externalIp())
                else PortMapping(null)
            } finally {
                // Cleared in finally so a failed discovery still lets a later remap try again.
                mappingInProgress = false
            }
            // Keep the forward alive (NAT-PMP forwards expire); stop when the server ends.
            while (mapping?.method != null && server.isAlive) {
                // Every 30 minutes, well inside the two-hour NAT-PMP lifetime; renewal errors are
                // ignored and the next round tries again.
                Thread.sleep(RENEW_MS)
                val lan = NetworkProbe.lanAddress() ?: continue
                // Rechecked after the long sleep so a stopped server's port is not opened again.
                if (server.isAlive) runCatching { router?.open(config.port, lan) }
            }
        }
    }

    private fun serve(control: ServerSocket, token: String) {
        while (!control.isClosed) {
            val socket = runCatching { control.accept() }.getOrNull() ?: continue
            // One short-lived thread per connection; socket.use closes it after the single reply.
            thread(isDaemon = true) { socket.use { answer(it, token) } }
        }
    }

    private fun answer(socket: Socket, token: String) {
        // A client that connects and sends nothing is dropped after five seconds instead of
        // holding the thread.
        socket.soTimeout = READ_MS
        // One JSON object per line; no line, bad JSON or a non-object makes request null, which
        // the token check rejects.
        val request = runCatching { Json.parseToJsonElement(socket.getInputStream().bufferedReader().readLine()).jsonObject }.getOrNull()
        // Every operation, ping included, needs the token; a missing op falls to Unknown request.
        val reply: String = if (request?.get("token")?.jsonPrimitive?.contentOrNull != token) {
            answerOf(false, "Wrong token")
        } else when (request["op"]?.jsonPrimitive?.contentOrNull) {
            "ping" -> answerOf(true)
            "status" -> status(request["since"]?.jsonPrimitive?.intOrNull ?: 0)
            "command" -> send(request["text"]?.jsonPrimitive?.contentOrNull.orEmpty())
            "stop" -> send("stop")
            "kill" -> { server.descendants().forEach(ProcessHandle::destroyForcibly); server.destroyForcibly(); answerOf(true) }
            "remap" -> if (mappingInProgress) answerOf(false, "Already asking the router") else { mapInBackground(); answerOf(true) }
            else -> answerOf(false, "Unknown request")
        }
        socket.getOutputStream().write((reply + "\n").toByteArray())
    }

    private fun status(since: Int): String {
        // Copied under the lock so the reader can keep adding while the reply is built; since 0
        // returns every held line.
        val lines = synchronized(lock) { held.filter { it.index >= since } }
        return Json.encodeToString(
            ManagerStatus.serializer(),
            ManagerStatus(lines, ready, percent, lastLine, mapping, mappingInProgress),
        )
    }

    private fun send(line: String): String {
        if (line.isBlank()) return answerOf(false, "Type a command")
        if (!server.isAlive) return answerOf(false, "The server isn't running.")
        // Locking on stdin keeps concurrent commands from interleaving; a write error becomes the
        // answer's message.
        return runCatching { synchronized(stdin) { stdin.write(line); stdin.newLine(); stdin.flush() } }
            .fold({ answerOf(true) }, { answerOf(false, it.message) })
    }

    private fun answerOf(ok: Boolean, error: String? = null) =
        Json.encodeToString(ManagerAnswer.serializer(), ManagerAnswer(ok, error))

    private fun setState(state: HostState) {
        val file = sessionDir.resolve("session.json")
        // Without a readable session.json nothing is written; otherwise other keys are kept and
        // only state is replaced.
        val old = runCatching { Json.parseToJsonElement(Files.readString(file)).jsonObject }.getOrNull() ?: return
        writeAtomically("session.json", JsonObject(old + ("state" to JsonPrimitive(state.name))).toString())
    }

    private fun writeAtomically(name: String, text: String) {
        val tmp = sessionDir.resolve("$name.tmp")
        Files.writeString(tmp, text)
        // ATOMIC_MOVE lets readers see either the old file or the whole new one, never a partial
        // write.
        Files.move(tmp, sessionDir.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    companion object {
        private const val KEEP = 1000
        private const val TOKEN_BYTES = 24
        private const val BACKLOG = 16
        private const val READ_MS = 5000
        private const val SUSPECT_LINES = 6
        private const val RENEW_MS = 30 * 60_000L
        /**
         * Matches the server's "Done (12.3s)! For help" line.
         */
        private val READY = Regex("""Done \([^)]*\)! For help""")
        private val PERCENT = Regex("""Preparing spawn area: (\d+)%""")
        private val IN_PARENS = Regex("""\(([a-z0-9_.-]+)\)""")
        /** Fabric Loader's ways of naming the mod at fault. */
        private val MOD_NAMED = listOf(
            Regex("""provided by '([a-z0-9_.-]+)'"""),
            Regex("""Mixin apply for mod ([a-z0-9_.-]+) failed"""),
            Regex("""Mod '[^']*' \(([a-z0-9_.-]+)\)"""),
        )

        /** Runs the manager of the session folder given as the only argument. */
        @JvmStatic
        fun main(args: Array<String>) {
            // The single argument is the session folder; args.single throws when there are none or
            // several.
            ManagerMain(Path.of(args.single())).run()
            // Exits with 0 whatever the server did; the outcome lives in last-run.json.
            exitProcess(0)
        }
    }
}
