package com.talsanix.core.hosting

import com.talsanix.core.backup.BackupService
import com.talsanix.core.hosting.manager.ManagerClient
import com.talsanix.core.hosting.manager.ManagerConfig
import com.talsanix.core.hosting.manager.ManagerLauncher
import com.talsanix.core.hosting.net.Reachability
import com.talsanix.core.hosting.net.ReachabilityCheck
import com.talsanix.core.launch.MinecraftLayout
import com.talsanix.core.servers.ServerPing
import com.talsanix.core.vanilla.VanillaInstaller
import com.talsanix.infra.auth.OkHttpAuthHttp
import com.talsanix.infra.download.OkHttpDownloader
import okhttp3.OkHttpClient
import java.net.ServerSocket
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.name
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Hosting on the stand-ins: Mojang's and Fabric's hosts serve the game server stand-in, Supabase checks reach. */
class HostingEndToEndTest {
    @TempDir lateinit var tmp: Path
    private val http = OkHttpClient()
    private val downloader = OkHttpDownloader(http)
    private val java = Path.of(System.getProperty("java.home"), "bin", "java")
    private val installer by lazy { ServerInstaller(VanillaInstaller(MinecraftLayout(tmp.resolve("mc")), downloader), downloader) }
    private val worlds by lazy { HostedWorlds(tmp.resolve("hosting"), BackupService(tmp.resolve("backups"))) }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun <T : Any> waitFor(what: String, get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            get()?.let { return it }
            Thread.sleep(200)
        }
        error("Timed out waiting for $what")
    }

    private fun world(): Path {
        val world = Files.createDirectories(tmp.resolve("saves/Island/region"))
        Files.write(world.resolveSibling("level.dat"), ByteArray(64) { it.toByte() })
        Files.write(world.resolve("r.0.0.mca"), ByteArray(4096) { 7 })
        return world.parent
    }

    private fun launch(session: HostSession, jar: Path, port: Int): ManagerClient {
        val sessionDir = worlds.sessionDir(session.id)
        val config = ManagerConfig(tmp, tmp.resolve("backups"), session.id, java, jar, 256, port, false, null, null)
        ManagerLauncher.start(config, java, System.getProperty("java.class.path"), sessionDir)
        return ManagerClient(sessionDir)
    }

    @Test
    fun `a world hosts, answers, takes commands, stops cleanly and is written back`() {
        val world = world()
        val phases = mutableListOf<HostPhase>()
        val session = worlds.host(world) { phase, _ -> phases += phase }
        assertEquals(listOf(HostPhase.BACKUP, HostPhase.VERIFY_BACKUP, HostPhase.COPY), phases.distinct())
        val dir = worlds.serverDir(session.id)
        val installed = installer.install(dir, ServerSetup("1.21.1", ServerLoader.VANILLA)) {}
        assertEquals(dir.resolve("server.jar"), installed.launchJar)
        assertEquals("java-runtime-delta", installed.javaComponent)

        val port = freePort()
        Files.writeString(dir.resolve("server.properties"), "motd=Island of friends\n")
        ServerFiles.write(dir, ServerOptions(port, onlineMode = false, whitelist = true, maxPlayers = 4), eulaAccepted = true)
        PlayerAdmin.setOfflineWhitelisted(dir, "Alex", add = true)
        val manager = launch(session, installed.launchJar, port)
        assertTrue(manager.alive())
        assertEquals(HostState.RUNNING, worlds.session(session.id).state)
        assertEquals(port, worlds.session(session.id).port)

        val ready = waitFor("the server") { manager.console(0)?.takeIf { it.ready } }
        assertTrue(ready.lines.any { "Starting minecraft server version 1.21.1" in it.text })
        val ping = ServerPing.ping("127.0.0.1:$port")
        assertEquals("Island of friends" to 4, ping.motd to ping.max)

        val auth = OkHttpAuthHttp(http, "test")
        val check = ReachabilityCheck(auth, "https://stand-in.supabase.co", "sb_publishable_stand_in")
        assertEquals(Reachability.REACHABLE, check.check(port).first)
        assertEquals(Reachability.UNREACHABLE, check.check(freePort()).first)
        assertEquals(Reachability.NOT_CHECKED, ReachabilityCheck(auth, "", "").check(port).first)

        assertTrue(manager.command("whitelist add Steve").ok)
        waitFor("the whitelist") { PlayerAdmin.names(dir, PlayerList.WHITELIST).takeIf { "Steve" in it } }
        assertIs<CommitResult.Refused>(worlds.commit(session.id))

        assertTrue(manager.stop().ok)
        assertTrue(waitFor("the last run") { manager.lastRun() }.clean)
        waitFor("the manager to end") { true.takeIf { !manager.alive() } }
        assertFalse(manager.command("list").ok)
        assertEquals(HostState.STOPPED_CLEAN, worlds.session(session.id).state)

        // A second run goes on numbering the console where the first stopped.
        val logged = Files.readAllLines(worlds.sessionDir(session.id).resolve("console.log")).size
        launch(session, installed.launchJar, port)
        assertEquals(logged, waitFor("the second run") { manager.console(0)?.takeIf { it.ready } }.lines.first().index)
        assertTrue(manager.stop().ok)
        waitFor("the second stop") { manager.lastRun() }

        Files.writeString(dir.resolve("world/hosted.txt"), "progress")
        val level = world.resolve("level.dat")
        val stamp = Files.getLastModifiedTime(level)
        FileChannel.open(Files.createFile(world.resolve("session.lock")), StandardOpenOption.WRITE).use { channel ->
            channel.lock().use { assertIs<CommitResult.Refused>(worlds.commit(session.id)) }
        }
        Files.setLastModifiedTime(level, FileTime.fromMillis(stamp.toMillis() + 60_000))
        assertIs<CommitResult.Refused>(worlds.commit(session.id))
        Files.setLastModifiedTime(level, stamp)
        assertEquals(CommitResult.Committed, worlds.commit(session.id))
        assertEquals("progress", Files.readString(world.resolve("hosted.txt")))
        assertTrue(Files.isRegularFile(worlds.sessionDir(session.id).resolve("before-commit/Island/region/r.0.0.mca")))
        assertIs<CommitResult.Refused>(worlds.commit(session.id))

        assertEquals("Island (hosted)", worlds.saveAsNewWorld(session.id).name)
        worlds.discard(session.id)
        assertEquals(emptyList(), worlds.sessions())
    }

    @Test
    fun `a Fabric server that a mod crashes names that mod, and a taken port is reported`() {
        val session = worlds.host(world()) { _, _ -> }
        val dir = worlds.serverDir(session.id)
        val installed = installer.install(dir, ServerSetup("1.21.1", ServerLoader.FABRIC, "0.18.1")) {}
        assertTrue(installed.launchJar.name.startsWith("fabric-server-mc.1.21.1-loader.0.18.1-launcher."))
        assertEquals("serverJar=server.jar", Files.readString(dir.resolve("fabric-server-launcher.properties")).trim())

        val profileMods = Files.createDirectories(tmp.resolve("profile/mods"))
        ZipOutputStream(Files.newOutputStream(profileMods.resolve("crashy.jar"))).use { zip ->
            zip.putNextEntry(ZipEntry("fabric.mod.json")); zip.write("""{"id":"crashy"}""".toByteArray())
            zip.putNextEntry(ZipEntry("stub-crash.txt"))
        }
        ServerMods.sync(ServerMods.classify(profileMods, "1.21.1", emptyMap()), dir.resolve("mods"))
        ServerFiles.write(dir, ServerOptions(freePort(), onlineMode = true, whitelist = false, maxPlayers = 10), eulaAccepted = true)
        val manager = launch(session, installed.launchJar, 0)
        val crashed = waitFor("the crash") { manager.lastRun() }
        assertEquals(false to listOf("crashy.jar"), crashed.clean to crashed.culprits)
        assertEquals(HostState.CRASHED, worlds.session(session.id).state)
        assertIs<CommitResult.Refused>(worlds.commit(session.id))

        ServerMods.sync(ServerMods.classify(profileMods, "1.21.1", mapOf("crashy.jar" to "It crashed")), dir.resolve("mods"))
        ServerSocket(0).use { taken ->
            ServerFiles.write(dir, ServerOptions(taken.localPort, true, false, 10), eulaAccepted = true)
            launch(session, installed.launchJar, taken.localPort)
            val run = waitFor("the bind failure") { manager.lastRun() }
            assertEquals(true to emptyList(), run.portInUse to run.culprits)
        }
    }
}
