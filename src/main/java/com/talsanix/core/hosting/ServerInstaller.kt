/*
 * Downloads what a hosted server needs into one folder and reports the jar to start and the Java
 * runtime it needs. install fetches Mojang's version JSON through VanillaInstaller and downloads
 * server.jar with its hash. For Fabric it adds a launcher jar from Fabric's meta service, which
 * starts server.jar through fabric-server-launcher.properties. Progress is reported only as
 * unknown and then as done.
 */
package com.talsanix.core.hosting

import com.talsanix.core.install.Downloader
import com.talsanix.core.launch.long
import com.talsanix.core.launch.obj
import com.talsanix.core.launch.string
import com.talsanix.core.vanilla.FileFetcher
import com.talsanix.core.vanilla.FileTask
import com.talsanix.core.vanilla.VanillaInstaller
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries

/**
 * Puts a server into a folder: Mojang's server.jar (SHA-1 checked, kept when it still matches)
 * and, for Fabric, Fabric's server launcher jar that starts it.
 */
class ServerInstaller(
    private val vanilla: VanillaInstaller,
    private val downloader: Downloader,
    private val log: (String) -> Unit = {},
) {
    /** Blocking; [onProgress] gets null while the size is unknown and 1 when the files are in place. */
    fun install(dir: Path, setup: ServerSetup, onProgress: (Float?) -> Unit): InstalledServer {
        Files.createDirectories(dir)
        val version = vanilla.versionJson(setup.minecraftVersion)
        val server = version.obj("downloads")?.obj("server")
            ?: error("Mojang offers no server for Minecraft ${setup.minecraftVersion}.")
        // The runtime name comes from the version JSON, with a fallback for old versions whose
        // JSON names none.
        val java = version.obj("javaVersion")?.string("component") ?: LEGACY_JAVA
        onProgress(null)
        val serverJar = dir.resolve(SERVER_JAR)
        FileFetcher(downloader, maxConcurrent = 1, log = log)
            .fetch(FileTask(server.string("url")!!, serverJar, server.string("sha1"), server.long("size") ?: -1))
        val launchJar = when (setup.loader) {
            ServerLoader.VANILLA -> serverJar
            ServerLoader.FABRIC -> fabricLauncher(dir, setup)
        }
        onProgress(1f)
        return InstalledServer(launchJar, java)
    }

    /** Fabric's launcher jar for this game and loader version, fetched once; it starts server.jar. */
    private fun fabricLauncher(dir: Path, setup: ServerSetup): Path {
        val mc = setup.minecraftVersion
        val loader = setup.loaderVersion ?: error("A Fabric server needs a loader version.")
        // This file is written before the reuse check, so even a reused launcher is pointed at
        // server.jar.
        Files.writeString(dir.resolve("fabric-server-launcher.properties"), "serverJar=$SERVER_JAR\n")
        val prefix = "fabric-server-mc.$mc-loader.$loader-launcher."
        // Any launcher already here for this game and loader version is reused, whatever its
        // installer version. For example, mc 1.20.4 with loader 0.15.7 matches
        // fabric-server-mc.1.20.4-loader.0.15.7-launcher.1.0.0.jar.
        dir.listDirectoryEntries("$prefix*.jar").firstOrNull()?.let { return it }
        val installer = latestInstaller(dir)
        val jar = dir.resolve("$prefix$installer.jar")
        // The download goes to a .part file and is moved into place only when complete, so the
        // glob above never finds a half-written jar. The finally block clears the .part file after
        // a failure.
        val part = dir.resolve("${jar.fileName}.part")
        try {
            downloader.download("$FABRIC_META/v2/versions/loader/$mc/$loader/$installer/server/jar", part)
            Files.move(part, jar)
        } finally {
            Files.deleteIfExists(part)
        }
        log("Fabric server launcher $mc / $loader / $installer installed")
        return jar
    }

    private fun latestInstaller(dir: Path): String {
        val list = Files.createTempFile(dir, "fabric-installers", ".json")
        try {
            downloader.download("$FABRIC_META/v2/versions/installer", list)
            val all = Json.parseToJsonElement(Files.readString(list)).jsonArray.map { it.jsonObject }
            // Takes the first entry marked stable, or else the first entry; an empty list throws.
            // Comparing content matches both a boolean true and the string "true".
            val pick = all.firstOrNull { (it["stable"] as? JsonPrimitive)?.content == "true" } ?: all.first()
            return pick.string("version")!!
        } finally {
            Files.deleteIfExists(list)
        }
    }

    private companion object {
        const val SERVER_JAR = "server.jar"
        const val FABRIC_META = "https://meta.fabricmc.net"
        /** What Mojang's launcher uses for versions whose JSON names no runtime. */
        const val LEGACY_JAVA = "jre-legacy"
    }
}
