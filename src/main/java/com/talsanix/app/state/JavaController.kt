package com.talsanix.app.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsanix.app.AppPaths
import com.talsanix.core.platform.HostPlatform
import com.talsanix.infra.runtime.RuntimeDetectors
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Lists the Java runtimes available to the launcher: the ones under the launcher's own
 * `runtimes` directory and the installations found on the system.
 */
class JavaController {

    /**
     * File walks run on IO, and one failed scan doesn't cancel the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Null until the first scan completes; each scan replaces the whole list.
     */
    var options: List<JavaOption>? by mutableStateOf(null)
        private set

    /** Scans the launcher's runtime tree plus the system installations, de-duplicated by path. */
    fun scan() {
        scope.launch {
            val launcherRuntimes = runCatching {
                // A missing or unreadable runtimes directory yields an empty list instead of
                // failing the scan.
                Files.walk(AppPaths.launcherRoot.resolve("runtimes"), MAX_DEPTH).use { paths ->
                    paths.filter { isGameJava(it) }.toList()
                }
            }.getOrDefault(emptyList())
                .map { javaw ->
                    JavaOption(
                        path = javaw.toString(),
                        version = releaseVersion(javaw.parent.parent) ?: "?",
                        source = if ("mojang" in javaw.toString()) "Mojang runtime (Fireout)" else "Bundled with Fireout Client",
                    )
                }
            // Detector failures yield no system entries rather than aborting the scan.
            val system = runCatching { RuntimeDetectors.forCurrent().detectInstallations() }.getOrDefault(emptyList())
                .map { java ->
                    JavaOption(
                        path = java.path,
                        version = releaseVersion(Path.of(java.path).parent.parent) ?: java.version,
                        source = java.source.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() },
                    )
                }
            // Launcher runtimes come first, so when paths clash ignoring case, the launcher entry
            // is kept over the system one.
            options = (launcherRuntimes + system).distinctBy { it.path.lowercase() }
        }
    }

    /**
     * Only executables directly inside a bin directory count; the name match ignores case.
     */
    private fun isGameJava(path: Path): Boolean =
        path.fileName.toString().equals(GAME_JAVA, ignoreCase = true) && path.parent.fileName.toString() == "bin"

    /** Reads `JAVA_VERSION` from the runtime's `release` file, or null if it can't be read. */
    private fun releaseVersion(home: Path): String? = runCatching {
        // A missing or malformed release file throws inside runCatching and yields null.
        Files.readAllLines(home.resolve("release"))
            .firstOrNull { it.startsWith("JAVA_VERSION=") }
            ?.substringAfter('=')
            ?.trim('"')
    }.getOrNull()

    companion object {
        /** Name of the Java executable used to launch the game on this platform. */
        val GAME_JAVA = if (HostPlatform.current.isWindows) "javaw.exe" else "java"

        /** How deep the runtime tree is walked when looking for Java executables. */
        private const val MAX_DEPTH = 7
    }
}
