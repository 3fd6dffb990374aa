/*
 * Runs a Java main class as a child process, streams every line it prints to the log, and turns a
 * non-zero exit into an IOException carrying the last lines of output.
 */
package com.talsanix.core.vanilla

import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.util.jar.JarFile

/** Runs installer tools (Forge processors, the OptiFine patcher) on a given Java, their output going to [log]. */
class JavaTool(private val log: (String) -> Unit) {

    /** Runs [mainClass] and waits; a non-zero exit throws with the end of the tool's output. */
    fun run(java: Path, classpath: List<Path>, mainClass: String, args: List<String>, workDir: Path? = null) {
        // Classpath entries are joined with the host separator, ';' on Windows and ':' elsewhere.
        val command = listOf(java.toString(), "-cp", classpath.joinToString(File.pathSeparator), mainClass) + args
        // stderr is merged into stdout, so a single read loop drains both and the child cannot
        // block on a full error pipe.
        val process = ProcessBuilder(command).redirectErrorStream(true)
            .apply { workDir?.let { directory(it.toFile()) } }
            .start()
        // Only the last TAIL_LINES lines are kept; the oldest line is dropped once a twenty-first
        // arrives.
        val tail = ArrayDeque<String>()
        process.inputStream.bufferedReader().forEachLine { line ->
            log(line)
            tail.addLast(line)
            if (tail.size > TAIL_LINES) tail.removeFirst()
        }
        // Called only after the output reaches end of stream, so the exit code is ready.
        val code = process.waitFor()
        if (code != 0) throw IOException("$mainClass exited with code $code: ${tail.joinToString("\n")}")
    }

    /** The `Main-Class` of [jar]'s manifest. */
    fun mainClassOf(jar: Path): String = JarFile(jar.toFile()).use { file ->
        file.manifest?.mainAttributes?.getValue("Main-Class") ?: throw IOException("${jar.fileName} names no main class")
    }

    private companion object {
        const val TAIL_LINES = 20
    }
}
