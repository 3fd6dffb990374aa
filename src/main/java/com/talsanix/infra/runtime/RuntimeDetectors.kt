/*
 * Lists the Java installations on this computer. forCurrent builds a Scanner over the real OS,
 * home folder and environment. detectInstallations gathers candidate homes from JAVA_HOME, PATH,
 * the Windows registry and Program Files vendor folders, the OS system folders and the official
 * launcher's runtime folders. It keeps the homes that have a bin executable and drops duplicates
 * by real path. Each lookup turns its errors into an empty list, so one unreadable place doesn't
 * stop the others.
 */
package com.talsanix.infra.runtime

import com.talsanix.core.platform.HostPlatform
import com.talsanix.core.runtime.DetectedJava
import com.talsanix.core.runtime.JavaSource
import com.talsanix.core.runtime.RuntimeDetector
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** The Java installations of this computer, looked up where each OS keeps them. */
object RuntimeDetectors {

    fun forCurrent(): RuntimeDetector =
        Scanner(HostPlatform.current, Path.of(System.getProperty("user.home")), System::getenv)

    /**
     * The platform, home and environment are parameters rather than read inside, so the lookups
     * can run against any OS layout.
     */
    internal class Scanner(
        private val platform: HostPlatform,
        private val home: Path,
        private val env: (String) -> String?,
    ) : RuntimeDetector {
        /** The executable the game runs with: javaw.exe on Windows, else java. */
        private val executable = if (platform.isWindows) "javaw.exe" else "java"

        override fun detectInstallations(): List<DetectedJava> {
            val found = buildList {
                env("JAVA_HOME")?.takeIf { it.isNotBlank() }?.let { add(Path.of(it) to JavaSource.JAVA_HOME) }
                pathJavaHomes().forEach { add(it to JavaSource.PATH) }
                if (platform.isWindows) {
                    registryJavaHomes().forEach { add(it to JavaSource.REGISTRY) }
                    listOfNotNull(env("ProgramFiles"), env("ProgramW6432"), env("ProgramFiles(x86)"))
                        .flatMap { root -> WINDOWS_VENDORS.flatMap { children(Path.of(root, it)) } }
                        .forEach { add(it to JavaSource.PROGRAM_FILES) }
                }
                when (platform) {
                    HostPlatform.MAC -> listOf(Path.of("/Library/Java/JavaVirtualMachines"), home.resolve("Library/Java/JavaVirtualMachines"))
                        .flatMap(::children).map { it.resolve("Contents").resolve("Home") }
                        .forEach { add(it to JavaSource.SYSTEM) }
                    HostPlatform.LINUX -> children(Path.of("/usr/lib/jvm")).forEach { add(it to JavaSource.SYSTEM) }
                    HostPlatform.WINDOWS -> Unit
                }
                officialRuntimeRoots().flatMap(::javaHomesUnder).forEach { add(it to JavaSource.OFFICIAL_LAUNCHER) }
            }
            // The order in found sets priority: distinctBy keeps the first of several entries that
            // resolve to one real path, so a Java reached through both JAVA_HOME and PATH is
            // reported as JAVA_HOME. If the path can't be resolved, the path as given is the key.
            return found.mapNotNull { (javaHome, source) -> detect(javaHome, source) }
                .distinctBy { runCatching { Path.of(it.path).toRealPath().toString() }.getOrDefault(it.path) }
        }

        /** A Java whose home is [javaHome], with the version from its `release` file. */
        private fun detect(javaHome: Path, source: JavaSource): DetectedJava? {
            val java = javaHome.resolve("bin").resolve(executable)
            if (!Files.isRegularFile(java)) return null
            // The version is the unquoted value of the JAVA_VERSION line, e.g.
            // `JAVA_VERSION="17.0.9"` gives 17.0.9; a missing file or line gives "unknown".
            val version = runCatching {
                Files.readAllLines(javaHome.resolve("release"))
                    .firstOrNull { it.startsWith("JAVA_VERSION=") }
                    ?.substringAfter('=')?.trim('"')
            }.getOrNull() ?: "unknown"
            return DetectedJava(java.toString(), version, source)
        }

        /** Homes of the java executables on PATH, with links followed (/usr/bin/java → /usr/lib/jvm/…). */
        private fun pathJavaHomes(): List<Path> =
            env("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotBlank() }.mapNotNull { dir ->
                runCatching { Path.of(dir, executable).takeIf { Files.isRegularFile(it) }?.toRealPath()?.parent?.parent }
                    .getOrNull()
            }

        /** JavaHome values under HKLM\SOFTWARE\JavaSoft. */
        private fun registryJavaHomes(): List<Path> = runCatching {
            val process = ProcessBuilder("reg", "query", """HKLM\SOFTWARE\JavaSoft""", "/s", "/v", "JavaHome")
                .redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor(REG_TIMEOUT_S, TimeUnit.SECONDS)
            // reg query prints lines like `JavaHome    REG_SZ    C:\Program Files\Java\jdk`; the
            // text after REG_SZ is the home, and a line lacking REG_SZ yields an empty string and
            // is dropped.
            output.lines().map { it.trim() }.filter { it.startsWith("JavaHome") }
                .mapNotNull { line -> line.substringAfter("REG_SZ", "").trim().takeIf { it.isNotEmpty() }?.let(Path::of) }
        }.getOrDefault(emptyList())

        /** The official launcher's Java runtimes. */
        private fun officialRuntimeRoots(): List<Path> = when (platform) {
            // On Windows, the runtime folder under APPDATA and a package folder under LOCALAPPDATA
            // are searched; an unset variable leaves its folder out.
            HostPlatform.WINDOWS -> listOfNotNull(
                env("APPDATA")?.let { Path.of(it, ".minecraft", "runtime") },
                env("LOCALAPPDATA")?.let { Path.of(it, "Packages", "Microsoft.4297127D64EC6_8wekyb3d8bbwe", "LocalCache", "Local", "runtime") },
            )
            HostPlatform.MAC -> listOf(home.resolve("Library/Application Support/minecraft/runtime"))
            HostPlatform.LINUX -> listOf(home.resolve(".minecraft").resolve("runtime"))
        }

        /** Java homes (folders with bin/<java>) a few levels below [root]. */
        private fun javaHomesUnder(root: Path): List<Path> = runCatching {
            // Walks at most RUNTIME_DEPTH levels and takes every file named like the executable
            // whose parent folder is bin; the Java home is bin's parent.
            Files.walk(root, RUNTIME_DEPTH).use { paths ->
                paths.filter { it.fileName?.toString() == executable && it.parent?.fileName?.toString() == "bin" }
                    .map { it.parent.parent }.toList()
            }
        }.getOrDefault(emptyList())

        private fun children(dir: Path): List<Path> = runCatching {
            // Sorting keeps the scan order, and with it which duplicate distinctBy keeps, the same
            // from run to run; a missing folder gives an empty list.
            Files.list(dir).use { s -> s.filter { Files.isDirectory(it) }.sorted().toList() }
        }.getOrDefault(emptyList())
    }

    /**
     * Folder names under each Program Files root; each subfolder of these is a candidate Java
     * home.
     */
    private val WINDOWS_VENDORS = listOf("Java", "Eclipse Adoptium", "Eclipse Foundation", "Microsoft", "Zulu", "BellSoft", "Amazon Corretto", "Semeru")
    private const val REG_TIMEOUT_S = 10L
    private const val RUNTIME_DEPTH = 6
}
