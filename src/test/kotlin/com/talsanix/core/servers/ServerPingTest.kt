package com.talsanix.core.servers

import com.talsanix.infra.download.OkHttpDownloader
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import org.junit.jupiter.api.io.TempDir

class ServerPingTest {
    private val loopback = InetAddress.getLoopbackAddress()

    @Test
    fun `a running server shows its motd, players, version and icon`(@TempDir dir: Path) {
        val port = freePort()
        downloadServerJar(dir.resolve("server.jar"))
        dir.resolve("server.properties").writeText("server-port=$port\nmax-players=7\nmotd=§aIsland §lof tests\n")
        dir.resolve("eula.txt").writeText("eula=true\n")
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val server = ProcessBuilder(java, "-jar", "server.jar", "nogui").directory(dir.toFile())
            .redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start()
        try {
            val address = "${loopback.hostAddress}:$port"
            val deadline = System.currentTimeMillis() + 60_000
            var status: ServerStatus? = null
            while (status == null && server.isAlive && System.currentTimeMillis() < deadline) {
                status = runCatching { ServerPing.ping(address) }.getOrNull()
                if (status == null) Thread.sleep(200)
            }
            assertNotNull(status, dir.resolve("out.log").readText())
            assertEquals("Island of tests", status.motd)
            assertEquals(0 to 7, status.online to status.max)
            assertEquals("1.21.11", status.version)
            assertContentEquals(byteArrayOf(-119, 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), status.icon?.copyOf(4))
            assertNotNull(runBlocking { ServerPinger.pingMillis(address) })
        } finally {
            server.outputStream.runCatching { write("stop\n".toByteArray()); flush() }
            if (!server.waitFor(10, TimeUnit.SECONDS)) server.destroyForcibly()
        }
    }

    @Test
    fun `a closed port gives a readable error and no latency`() {
        val address = "${loopback.hostAddress}:${freePort()}"
        val error = assertFailsWith<IOException> { ServerPing.ping(address) }
        assertTrue(error.message!!.startsWith("Nothing answers at"), error.message)
        assertNull(runBlocking { ServerPinger.pingMillis(address) })
        assertFailsWith<IOException> { ServerPing.ping("host:notaport") }
    }

    private fun freePort() = ServerSocket(0, 1, loopback).use { it.localPort }

    /** The server jar of the latest release, from the stand-in's version manifest. */
    private fun downloadServerJar(target: Path) {
        val downloader = OkHttpDownloader(OkHttpClient())
        fun json(url: String) = target.resolveSibling("meta.json").let { file ->
            downloader.download(url, file)
            Json.parseToJsonElement(file.readText()).jsonObject
        }
        val manifest = json("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json")
        val latest = manifest.getValue("latest").jsonObject.getValue("release").jsonPrimitive.content
        val entry = manifest.getValue("versions").jsonArray.map { it.jsonObject }.first { it.getValue("id").jsonPrimitive.content == latest }
        val version = json(entry.getValue("url").jsonPrimitive.content)
        val server = version.getValue("downloads").jsonObject.getValue("server").jsonObject
        downloader.download(server.getValue("url").jsonPrimitive.content, target)
    }
}
