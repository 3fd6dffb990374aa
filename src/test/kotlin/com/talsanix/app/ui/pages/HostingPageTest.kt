/*
 * Hosts a world saved in the profile end to end through the hosting page's actions. It links a
 * playit.gg account, sets up and starts a server, runs commands and checks reachability. It then
 * reopens the session from new AppControllers to stop it, start it again, edit the whitelist and
 * write the world back. HostingController only picks up new state in poll(), which the test calls
 * as the page's timer would, so every wait passes poll as its step. Sessions outlive the
 * controller that started them, so the later steps use new controllers with the same id.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.mutableStateOf
import com.talsanix.app.Await
import com.talsanix.app.TestHome
import com.talsanix.app.TestScene
import com.talsanix.app.state.AppController
import com.talsanix.app.state.HostingController
import com.talsanix.app.state.Page
import com.talsanix.core.hosting.HostState
import com.talsanix.core.hosting.PlayerAction
import com.talsanix.core.hosting.ServerFiles
import com.talsanix.core.hosting.net.Reachability
import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.servers.ServerPing
import com.talsanix.core.worlds.WorldService
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import net.kyori.adventure.nbt.BinaryTagIO
import kotlinx.coroutines.runBlocking
import net.kyori.adventure.nbt.CompoundBinaryTag

/** A world the program made hosts end to end on the stand-ins, through the page's own actions. */
class HostingPageTest {

    /** Polls as the page's timer does until the host or start dialog finishes. */
    private fun started(hosting: HostingController): String {
        // Polling stops once progress is finished. A failed progress throws at once with its error
        // and steps instead of running out the timeout.
        Await.value("the server to start", step = hosting::poll) {
            val p = hosting.progress
            check(p?.failed != true) { "${p?.error}: ${p?.steps}" }
            p?.takeIf { it.finished }
        }
        // Dismissing clears progress, and selectedId is then the session that just started.
        ProgressDismissAction(hosting)()
        assertNull(hosting.progress)
        return hosting.selectedId!!
    }

    private fun render(app: AppController) = TestScene(1280, 900) { HostingPage(app) }.use { it.render() }

    @Test
    fun `a world hosts, answers, takes commands, is reachable, comes back after a restart and commits back`() {
        val app = TestHome.firstRun()
        app.instances.setVersion(VersionChoice("1.21.1", Loader.VANILLA))
        val profile = app.settings.profile!!
        val saves = Path.of(profile.gameDir).resolve("saves")
        // A minimal level.dat holds a name, a last-played time and a version name,
        // gzip-compressed, and WorldService lists a world from it.
        val data = CompoundBinaryTag.builder().putString("LevelName", "Island").putLong("LastPlayed", 1L)
            .put("Version", CompoundBinaryTag.builder().putString("Name", "1.21.1").build()).build()
        BinaryTagIO.writer().write(
            CompoundBinaryTag.builder().put("Data", data).build(),
            Files.createDirectories(saves.resolve("Island")).resolve("level.dat"), BinaryTagIO.Compression.GZIP,
        )
        val hosting = app.hosting

        // playit.gg: a first attempt is cancelled and another started at once, for which the "browser" visits
        // the stand-in's claim page and accepts there.
        val web = HttpClient.newHttpClient()
        // The first attempt gets an opener that does nothing and is cancelled at once, so it never
        // reaches the claim page.
        hosting.playitLink.link { }
        hosting.playitLink.cancel()
        // The GET opens the claim page as a browser would, and the POST to /accept confirms the
        // link.
        hosting.playitLink.link { url ->
            web.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.discarding())
            web.send(HttpRequest.newBuilder(URI("$url/accept")).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding())
        }
        Await.until("the playit link") { hosting.playitLink.linked }
        // The cancelled attempt's poll ends within two seconds and leaves the link alone.
        Thread.sleep(2_500)
        // linking is null, so the cancelled attempt did not leave itself pending.
        assertNull(hosting.playitLink.linking)

        val world = WorldService(saves).list().single()
        WorldHostAction(app, world)()
        // The world action only switches to the hosting page and marks the world as pending;
        // starting the server is left to setup.
        assertEquals(Page.HOSTING to world.folder, app.page to hosting.pendingWorld)
        render(app)
        // Binding port 0 and closing the socket again picks a free port for the server.
        val port = ServerSocket(0).use { it.localPort }
        // Offline, with the whitelist left off: it goes on anyway.
        SetupHostAction(
            port, 4, hosting, world.folder, profile, false, mutableStateOf(false), mutableStateOf(false),
            mutableStateOf(1024), mutableStateOf(true), mutableStateOf(Reach.PLAYIT),
        )()
        // Setup uses up pendingWorld.
        assertNull(hosting.pendingWorld)
        val id = started(hosting)
        val session = hosting.session(id)!!
        val dir = hosting.serverDir(id)
        assertEquals(port, session.port)
        // The properties file shows the whitelist forced on and online-mode false.
        assertEquals("true" to "false", ServerFiles.property(dir, "white-list") to ServerFiles.property(dir, "online-mode"))
        assertTrue(hosting.console.any { "Done (" in it.text })
        val ping = ServerPing.ping("127.0.0.1:$port")
        // The ping returns the default MOTD, and the player maximum equals the 4 passed to setup.
        assertEquals("A Minecraft Server" to 4, ping.motd to ping.max)
        // Choosing Reach.PLAYIT in setup opens a tunnel that has a public address.
        assertNotNull(hosting.playitTunnel?.address)

        val message = mutableStateOf<String?>("")
        PlayersPanelPlayerAction(hosting, session, PlayerAction.WHITELIST_ADD, mutableStateOf("Alex"), message)()
        // A null message means the action succeeded.
        assertNull(message.value)
        // A null result means the command was sent; its output only turns up in the console after
        // later polls.
        assertNull(hosting.command(id, "whitelist list"))
        Await.value("the command's answer", step = hosting::poll) { hosting.console.firstOrNull { "whitelisted player(s): Alex" in it.text } }

        hosting.checkInternet(id)
        Await.message(app, "Checking if friends can reach your server")
        assertEquals(Reachability.REACHABLE, hosting.reachability)
        render(app)

        // The launcher restarts while the server runs on: the session is still there and answers.
        val restarted = AppController()
        val again = restarted.hosting
        assertEquals(HostState.RUNNING, again.session(id)?.state)
        SelectSessionAction(again, again.session(id)!!)()
        again.poll()
        assertNotNull(again.status)

        again.stop(id)
        Await.until("a clean stop", step = again::poll) { again.session(id)?.state == HostState.STOPPED_CLEAN }
        // On a stopped server command() returns a message instead of null, so the command is not
        // sent.
        assertNotNull(again.command(id, "list"))
        // Start again: the console goes on with the new run's lines.
        again.start(id)
        started(again)
        // The console keeps the first run's lines, so a second "Done (" line shows the second run
        // started too.
        Await.until("the second run's lines", step = again::poll) { again.console.count { "Done (" in it.text } == 2 }
        again.stop(id)
        Await.until("a clean stop", step = again::poll) { again.session(id)?.state == HostState.STOPPED_CLEAN }
        // Opened while stopped, the session shows its last output, the stop's lines included.
        val reopened = AppController().hosting
        SelectSessionAction(reopened, reopened.session(id)!!)()
        reopened.poll()
        assertTrue(reopened.console.any { "Saving worlds" in it.text })
        // On a stopped offline server the whitelist file is edited, and that is a success.
        PlayersPanelPlayerAction(again, session, PlayerAction.WHITELIST_ADD, mutableStateOf("Zoe"), message)()
        assertNull(message.value)
        // The whitelist lists Alex, added while the server ran, and Zoe, added while it was
        // stopped.
        assertEquals(listOf("Alex", "Zoe"), runBlocking { playersPanelLists(dir) }.first)

        // Writing back is refused while the world is open in the game or was played since it was hosted.
        Files.writeString(dir.resolve("world/hosted.txt"), "progress")
        // The marker written into the hosted world shows whether a commit copied it back. Holding
        // a lock on session.lock makes the world look open in Minecraft, and the commit has to
        // fail while the lock is held.
        FileChannel.open(world.folder.resolve("session.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
            channel.lock().use {
                again.commit(id)
                assertTrue("is open in Minecraft" in Await.message(restarted, "Saving the hosted world", failed = true))
            }
        }
        val level = world.folder.resolve("level.dat")
        val stamp = Files.getLastModifiedTime(level)
        // Moving level.dat's modified time one minute later makes the world look played after it
        // was hosted, and putting the old time back lets the next commit through.
        Files.setLastModifiedTime(level, FileTime.fromMillis(stamp.toMillis() + 60_000))
        again.commit(id)
        assertTrue("was played since" in Await.message(restarted, "Saving the hosted world", failed = true))
        Files.setLastModifiedTime(level, stamp)
        again.commit(id)
        Await.message(restarted, "Saving the hosted world")
        // The marker file now sits in the original world folder.
        assertEquals("progress", Files.readString(world.folder.resolve("hosted.txt")))
        assertEquals(HostState.COMMITTED, again.session(id)?.state)
        // A second commit of a session that is already COMMITTED fails.
        again.commit(id)
        Await.message(restarted, "Saving the hosted world", failed = true)

        again.saveAsNewWorld(id)
        // The copy is named from the level name Island with " (hosted)" added.
        assertEquals("Saved as Island (hosted)", Await.message(restarted, "Saving the hosted world as a copy"))
        again.discard(id)
        Await.message(restarted, "Closing hosting session")
        // Discarding removes the session altogether.
        assertNull(again.session(id))

        again.playitLink.unlink()
        // A new controller reads the link as not linked, so the unlink was saved.
        assertFalse(AppController().hosting.playitLink.linked)
    }
}
