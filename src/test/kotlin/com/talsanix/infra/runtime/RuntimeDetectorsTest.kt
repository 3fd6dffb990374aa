/*
 * Lays out Java homes made of just a release file and an empty bin/java, then runs the Linux
 * Scanner with a given home folder and environment map instead of the real ones. The PATH entry is
 * a symlink to the JAVA_HOME binary and must not add a second result. The runtime under
 * .minecraft/runtime is reported as the official launcher's, with its own version.
 */
package com.talsanix.infra.runtime

import com.talsanix.core.platform.HostPlatform
import com.talsanix.core.runtime.DetectedJava
import com.talsanix.core.runtime.JavaSource
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals

class RuntimeDetectorsTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `JAVA_HOME, PATH and the official runtimes are found once each, with the release version`() {
        fun jdk(home: Path, version: String): Path {
            Files.createDirectories(home.resolve("bin"))
            // Versions must come from the release file's JAVA_VERSION line, since the empty binary
            // cannot be run.
            Files.writeString(home.resolve("release"), "JAVA_VERSION=\"$version\"\n")
            return Files.writeString(home.resolve("bin/java"), "")
        }
        val javaHome = dir.resolve("jdk-21")
        jdk(javaHome, "21.0.2")
        val linked = Files.createDirectories(dir.resolve("usr-bin"))
        // The symlink resolves to the same binary as JAVA_HOME, so only one result may name it.
        Files.createSymbolicLink(linked.resolve("java"), javaHome.resolve("bin/java"))
        val official = dir.resolve("home/.minecraft/runtime/java-runtime-delta/linux/java-runtime-delta")
        jdk(official, "21.0.7")

        // /nowhere does not exist and must be skipped without error.
        val env = mapOf("JAVA_HOME" to javaHome.toString(), "PATH" to "$linked:/nowhere")
        val found = RuntimeDetectors.Scanner(HostPlatform.LINUX, dir.resolve("home"), env::get).detectInstallations()
        // Java installs on the machine running the test may also turn up, so only results under
        // the temporary folder are compared.
        val ours = found.filter { it.path.startsWith(dir.toString()) }
        assertEquals(
            listOf(
                DetectedJava(javaHome.resolve("bin/java").toString(), "21.0.2", JavaSource.JAVA_HOME),
                DetectedJava(official.resolve("bin/java").toString(), "21.0.7", JavaSource.OFFICIAL_LAUNCHER),
            ),
            ours,
        )
    }
}
