/*
 * Starts the manager as a separate Java process for a session and waits until it can be reached.
 * start writes manager.json, clears the files a previous run left, and launches the process with
 * its output appended to manager.log. It then polls ManagerClient until the manager answers or
 * records a finished run.
 */
package com.talsanix.core.hosting.manager

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/** Starts a session's manager process, which then runs on without the launcher. */
object ManagerLauncher {
    const val CONFIG = "manager.json"
    private const val LOG = "manager.log"
    private const val WAIT_MS = 60_000L
    private const val POLL_MS = 200L
    private const val TAIL_LINES = 12

    /**
     * Writes [config] to the session's manager.json and starts `java -cp <classpath>` on the
     * manager with [java]. Returns once the manager answers (or has already recorded how a
     * quickly ended server run went); throws with the end of its log when
     * it dies first or doesn't answer within a minute.
     */
    fun start(config: ManagerConfig, java: Path, classpath: String, sessionDir: Path) {
        Files.createDirectories(sessionDir)
        Files.writeString(sessionDir.resolve(CONFIG), config.encode())
        // Old control.json and last-run.json are deleted first, so the loop below reacts only to
        // files the new manager writes.
        Files.deleteIfExists(sessionDir.resolve(ManagerClient.CONTROL))
        Files.deleteIfExists(sessionDir.resolve(ManagerClient.LAST_RUN))
        val log = sessionDir.resolve(LOG)
        val process = ProcessBuilder(java.toString(), "-cp", classpath, ManagerMain::class.java.name, sessionDir.toString())
            .directory(sessionDir.toFile())
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile()))
            .start()
        // The manager gets no input on stdin.
        process.outputStream.close()
        val client = ManagerClient(sessionDir)
        val deadline = System.currentTimeMillis() + WAIT_MS
        // Polls every 200 ms for up to 60 seconds, which is about 300 tries.
        while (System.currentTimeMillis() < deadline) {
            // A server that ended at once still leaves last-run.json: the manager did its part.
            if (client.alive() || client.lastRun() != null) return
            if (!process.isAlive) throw IOException("The background process stopped (exit ${process.exitValue()}). ${tail(log)}")
            Thread.sleep(POLL_MS)
        }
        // The manager is killed on timeout so that it doesn't run on while unreachable.
        process.destroyForcibly()
        throw IOException("The background process didn't answer. ${tail(log)}")
    }

    private fun tail(log: Path): String =
        runCatching { Files.readAllLines(log).takeLast(TAIL_LINES).joinToString("\n") }.getOrDefault("")
}
