/*
 * Launches a command in workDir and routes its combined output either to an appended log file or,
 * line by line, to onLine; with a log file, onLine is not called.
 */
package com.talsanix.infra.diag

import com.talsanix.core.service.ProcessRunner
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread

/**
 * Starts processes with stderr merged into stdout. With a log file the output is appended there
 * and nothing is piped, so the process outlives the launcher; else a daemon thread drains it.
 */
class ProcessRunnerImpl : ProcessRunner {
    override fun start(command: List<String>, workDir: Path, logFile: Path?, onLine: (String) -> Unit): Process {
        val builder = ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true)
        if (logFile != null) {
            logFile.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            builder.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile()))
        }
        val process = builder.start()
        if (logFile == null) {
            // The thread reads the pipe so the child doesn't stall on a full buffer, and
            // runCatching absorbs the read error raised when the stream closes under it.
            thread(name = "game-output", isDaemon = true) {
                runCatching { process.inputStream.bufferedReader().forEachLine(onLine) }
            }
        }
        return process
    }
}
