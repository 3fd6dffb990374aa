package com.talsanix.core.service

import java.nio.file.Path

/** Starts the game process. */
interface ProcessRunner {
    /** Starts [command] in [workDir]; its output is appended to [logFile], or, when null, sent line by line to [onLine]. */
    fun start(command: List<String>, workDir: Path, logFile: Path?, onLine: (String) -> Unit): Process
}
