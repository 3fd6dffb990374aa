/*
 * Runs a real Fabric 1.21.1 server through the hosting classes and checks its error reports.
 * host() creates the session. install and ServerFiles.write prepare that session's server
 * directory. launch() starts the manager process through ManagerLauncher, and a ManagerClient on
 * the same session directory reads lastRun(). A crashing mod, then a port already bound, then two
 * reachability checks are tried in turn, each reusing the state left by the step before.
 */
package com.talsanix.core.hosting

import com.talsanix.app.Await
import com.talsanix.core.backup.BackupService
import com.talsanix.core.hosting.manager.ManagerClient
import com.talsanix.core.hosting.manager.ManagerConfig
import com.talsanix.core.hosting.manager.ManagerLauncher
import com.talsanix.core.hosting.net.Reachability
import com.talsanix.core.hosting.net.ReachabilityCheck
import com.talsanix.core.launch.MinecraftLayout
import com.talsanix.core.vanilla.VanillaInstaller
import com.talsanix.infra.auth.OkHttpAuthHttp
import com.talsanix.infra.download.OkHttpDownloader
import okhttp3.OkHttpClient
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.name
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Hosting's error paths on the stand-ins: Fabric's hosts serve the server launcher, Supabase checks reach. */
class HostingEndToEndTest {
    @TempDir lateinit var tmp: Path
    private val http = OkHttpClient()
    private val downloader = OkHttpDownloader(http)
    private val java = Path.of(System.getProperty("java.home"), "bin", "java")
    private val installer by lazy { ServerInstaller(VanillaInstaller(MinecraftLayout(tmp.resolve("mc")), downloader), downloader) }
    private val worlds by lazy { HostedWorlds(tmp.resolve("hosting"), BackupService(tmp.resolve("backups"))) }

    /**
     * Binds port 0 so the system picks a free port, then closes the socket. The port is free again
     * but not reserved.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * Hands get to Await.value, with what as its description, and returns the non-null result.
     */
    private fun <T : Any> waitFor(what: String, get: () -> T?): T = Await.value(what, get = get)

    /**
     * Builds a small save with level.dat and one region file, and returns the Island folder.
     */
    private fun world(): Path {
        val world = Files.createDirectories(tmp.resolve("saves/Island/region"))
        Files.write(world.resolveSibling("level.dat"), ByteArray(64) { it.toByte() })
        Files.write(world.resolve("r.0.0.mca"), ByteArray(4096) { 7 })
        return world.parent
    }

    /**
     * The launcher process and the returned ManagerClient are given the same session directory,
     * which is where lastRun() later reads the result from.
     */
    private fun launch(session: HostSession, jar: Path, port: Int): ManagerClient {
        val sessionDir = worlds.sessionDir(session.id)
        val config = ManagerConfig(tmp, tmp.resolve("backups"), session.id, java, jar, 256, port, false, null, null)
        ManagerLauncher.start(config, java, System.getProperty("java.class.path"), sessionDir)
        return ManagerClient(sessionDir)
    }

    @Test
    fun `a Fabric server that a mod crashes names that mod, a taken port is reported, and a closed port is unreachable`() {
        // The progress callback of host() is ignored here.
        val session = worlds.host(world()) { _, _ -> }
        val dir = worlds.serverDir(session.id)
        // Installs the Fabric server launcher. Its jar name carries both versions, and its
        // properties file points at server.jar.
        val installed = installer.install(dir, ServerSetup("1.21.1", ServerLoader.FABRIC, "0.18.1")) {}
        assertTrue(installed.launchJar.name.startsWith("fabric-server-mc.1.21.1-loader.0.18.1-launcher."))
        assertEquals("serverJar=server.jar", Files.readString(dir.resolve("fabric-server-launcher.properties")).trim())

        val profileMods = Files.createDirectories(tmp.resolve("profile/mods"))
        // The crashy jar holds a Fabric mod json and an empty stub-crash.txt entry.
        ZipOutputStream(Files.newOutputStream(profileMods.resolve("crashy.jar"))).use { zip ->
            zip.putNextEntry(ZipEntry("fabric.mod.json")); zip.write("""{"id":"crashy"}""".toByteArray())
            zip.putNextEntry(ZipEntry("stub-crash.txt"))
        }
        // With no exclusions, classify puts crashy.jar on the server and sync copies it in.
        ServerMods.sync(ServerMods.classify(profileMods, "1.21.1", emptyMap()), dir.resolve("mods"))
        ServerFiles.write(dir, ServerOptions(freePort(), onlineMode = true, whitelist = false, maxPlayers = 10), eulaAccepted = true)
        // The first launch gives the manager port 0.
        val manager = launch(session, installed.launchJar, 0)
        val crashed = waitFor("the crash") { manager.lastRun() }
        // The run is not clean and names crashy.jar as its culprit. The session then shows
        // CRASHED, and commit() is refused.
        assertEquals(false to listOf("crashy.jar"), crashed.clean to crashed.culprits)
        assertEquals(HostState.CRASHED, worlds.session(session.id).state)
        assertIs<CommitResult.Refused>(worlds.commit(session.id))

        // Excluding crashy.jar by file name makes sync remove it from the server's mods.
        ServerMods.sync(ServerMods.classify(profileMods, "1.21.1", mapOf("crashy.jar" to "It crashed")), dir.resolve("mods"))
        // The socket stays open for the whole block, so the server cannot bind that port.
        ServerSocket(0).use { taken ->
            ServerFiles.write(dir, ServerOptions(taken.localPort, true, false, 10), eulaAccepted = true)
            launch(session, installed.launchJar, taken.localPort)
            val run = waitFor("the bind failure") { manager.lastRun() }
            // The failure is reported as a taken port with no culprits, since the crashing mod is
            // gone.
            assertEquals(true to emptyList(), run.portInUse to run.culprits)
        }

        val auth = OkHttpAuthHttp(http, "test")
        // The freshly freed port has nothing listening, so the check reports UNREACHABLE.
        assertEquals(Reachability.UNREACHABLE, ReachabilityCheck(auth, "https://stand-in.supabase.co", "sb_publishable_stand_in").check(freePort()).first)
        // With an empty URL and key, no check is made.
        assertEquals(Reachability.NOT_CHECKED, ReachabilityCheck(auth, "", "").check(freePort()).first)
    }
}
