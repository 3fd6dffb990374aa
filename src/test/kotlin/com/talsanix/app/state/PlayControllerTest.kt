/*
 * Launches games through AppController's PlayController on one controller that is shared and
 * created once for the class. It checks the arguments the game prints, the log and the window
 * requests. launch presses play and polls until play is no longer busy, collecting window requests
 * along the way. It then takes the log after the last "Play pressed". Profiles created in a test
 * become active and stay active, so each setVersion changes the profile made last. JVM arguments
 * make the game exit on its own after a set number of seconds.
 */
package com.talsanix.app.state

import com.talsanix.app.AppPaths
import com.talsanix.app.Await
import com.talsanix.app.TestHome
import com.talsanix.app.TestScene
import com.talsanix.app.ui.VersionPickerDialog
import com.talsanix.app.ui.pages.HeroCard
import com.talsanix.app.ui.pages.heroCardPlay
import com.talsanix.app.ui.pages.homeRecent
import com.talsanix.core.model.Loader
import com.talsanix.core.model.OnGameStart
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.update.Sha1
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll

/** Launches through PlayController as AppController builds it, against the stand-in hosts (./test). */
class PlayControllerTest {

    @Test
    fun `each loader installs and starts from Home, the picker marks it downloaded, an unknown version fails with details`() {
        // The first run's profile plays the launcher's own client, from the local-dev manifest.
        app.instances.select(firstProfile)
        // Selecting the first profile again makes this test independent of any profile another
        // test left active.
        assertEquals(VersionChoice.AD_CLIENT, app.settings.profile!!.version)
        // heroCardPlay returns the action the Home card runs, and it is passed to launch as start.
        val client = launch(heroCardPlay(app))
        // The game prints an addMod line for each mod it loads, and the client mod's jar must be
        // among them.
        assertTrue(client.any { it.startsWith("addMod ") && it.endsWith("adclient-0.1.4.jar") }, client.joinToString("\n"))
        // Skin sharing at launch: the client mod's config in the game folder, the account sent to the stand-in's Supabase.
        assertTrue(Files.isRegularFile(Path.of(app.settings.profile!!.gameDir, "config/adclient/skin-sync.json")))
        // The share is logged some time after the launch, so it is awaited rather than read once.
        Await.until("the skin share") { "Shared Steve's skin and cape with Fireout players" in app.log.snapshot() }

        val forge = app.instances.create("Forge world", VersionChoice("1.20.1", Loader.FORGE, "47.3.0"))
        // setJvmArgs applies to the new profile, which create made active.
        app.settings.setJvmArgs(EXIT_SOON)
        assertTrue(Path.of(forge.gameDir).startsWith(AppPaths.instancesRoot))
        // Each loader shows in a line the game prints: Forge's bootstrap launcher, Vanilla's
        // version argument, and the Fabric loader's version id.
        assertTrue("via cpw.mods.bootstraplauncher.BootstrapLauncher" in launch())
        app.instances.setVersion(VersionChoice("1.20.1", Loader.VANILLA))
        assertTrue("arg --version 1.20.1" in launch())
        app.instances.setVersion(VersionChoice("1.21.11", Loader.FABRIC))
        assertTrue("arg --version fabric-loader-0.18.1-1.21.11" in launch())

        // The picker: the Vanilla catalog, snapshots hidden until the setting shows them, badges on what is on disk.
        var picked: VersionChoice? = null
        TestScene { VersionPickerDialog(app, VersionChoice("1.20.1", Loader.VANILLA), { picked = it }, {}) }.use { picker ->
            picker.until("the catalog") { "✓ 1.20.1 Downloaded" in picker.rows() }
            val rows = picker.rows()
            // 1.21.11, launched above under Fabric, shows Downloaded, while 1.21.1 shows no badge.
            assertTrue("1.21.11 Downloaded" in rows && "1.21.1" in rows, rows.joinToString("\n"))
            assertTrue(rows.single { it.startsWith("Fireout Client 1.21.11") }.endsWith("Downloaded"), rows.joinToString("\n"))
            // Snapshot rows appear only after setShowSnapshots(true), which the open picker shows
            // on a later render.
            assertTrue(rows.none { it.startsWith("25w46a") })
            app.settings.setShowSnapshots(true)
            picker.until("the snapshots") { "25w46a Snapshot" in picker.rows() }
            // Clicking a row passes that version, with Vanilla, to the pick callback.
            picker.click("1.21.1")
            assertEquals(VersionChoice("1.21.1", Loader.VANILLA), picked)
        }

        app.instances.setVersion(VersionChoice("1.21.1", Loader.NEOFORGE, "21.1.209"))
        assertTrue("arg --fml.neoForgeVersion 21.1.209" in launch())
        app.instances.setVersion(VersionChoice("1.21.1", Loader.OPTIFINE, "HD_U_J1"))
        assertTrue("arg --tweakClass optifine.OptiFineTweaker" in launch())
        // Any installed build marks its loader downloaded; a build of its own counts only when it is installed.
        val downloaded = app.instances.downloadedVersions()
        assertTrue(downloaded.isDownloaded(VersionChoice("1.21.1", Loader.NEOFORGE)) && downloaded.isDownloaded(VersionChoice("1.21.1", Loader.OPTIFINE)))
        // A NeoForge build that isn't installed, and Forge, which was installed only for 1.20.1,
        // are not marked.
        assertFalse(downloaded.isDownloaded(VersionChoice("1.21.1", Loader.NEOFORGE, "21.1.211")) || downloaded.isDownloaded(VersionChoice("1.21.1", Loader.FORGE)))

        app.instances.setVersion(VersionChoice("0.0.1", Loader.VANILLA))
        // An unknown version leaves play in Failed, so launch returns the raw lines without its
        // game checks.
        launch()
        val error = (app.play.state as PlayState.Failed).error
        assertEquals("Version not found", error.title)
        TestScene { HeroCard(app) }.use { card ->
            card.until("the failed-launch card") { "Show details" in card.texts() }
            assertTrue(error.message in card.texts())
            card.click("Show details")
            // Show details puts the error text into detailsText, and Dismiss returns play to Idle.
            assertTrue("ERROR: " in app.detailsText.orEmpty())
            card.click("Dismiss")
            assertEquals(PlayState.Idle, app.play.state)
        }
    }

    @Test
    fun `quick join, minimise or close on start, playtime, and one repair retry after a quick crash`() {
        app.instances.create("Survival", VersionChoice("1.20.1", Loader.VANILLA))
        // Long enough that the recorded session lasts a whole second even on a loaded machine.
        app.settings.setJvmArgs("-Dstub.exitAfter=3")
        val profile = app.settings.profile!!
        app.settings.setOnGameStart(OnGameStart.MINIMIZE)
        val sessions = app.play.sessionsChanged
        val requests = mutableListOf<WindowRequest>()
        // A quick join passes the server as a quick-play argument, and requests gathers each
        // distinct window request seen while polling.
        val out = launch({ app.play.play(joinServer = "mc.example.org:25570") }, requests)
        assertTrue("arg --quickPlayMultiplayer mc.example.org:25570" in out, out.joinToString("\n"))
        // MINIMIZE comes when the game starts and RESTORE when it ends.
        assertEquals(listOf(WindowRequest.MINIMIZE, WindowRequest.RESTORE), requests)
        assertEquals(sessions + 1, app.play.sessionsChanged)
        // homeRecent suspends, so runBlocking calls it; its first entry is this session.
        val recent = runBlocking { homeRecent(app) }.first()
        assertEquals(profile.id to "1.20.1", recent.profileId to recent.version)
        assertTrue(recent.seconds >= 1, "$recent")

        // A damaged client jar crashes the game at once; the one retry checks every file and starts it.
        app.settings.setOnGameStart(OnGameStart.KEEP_OPEN)
        val jar = AppPaths.minecraftLayout.versionJar("1.20.1")
        val sha1 = Sha1.of(jar)
        // Overwrites the client jar with zeros of the same size. The retry restores it, as the
        // SHA-1 matching the earlier one shows.
        Files.write(jar, ByteArray(Files.size(jar).toInt()))
        assertTrue("running" in launch())
        assertEquals(sha1, Sha1.of(jar))
        assertEquals(PlayState.Idle, app.play.state)
        // A game that keeps crashing is retried once, then the card tells of it.
        app.settings.setJvmArgs("$EXIT_SOON -Dstub.exitCode=1")
        // With log true every line comes back; two exit lines mean the first crash and the single
        // retry.
        val crashes = launch(log = true).count { it.endsWith("Game exited with code 1") }
        assertEquals(2, crashes)
        assertEquals("The game closed unexpectedly", (app.play.state as PlayState.Failed).error.title)
        app.play.dismissError()

        app.settings.setJvmArgs(EXIT_SOON)
        app.settings.setOnGameStart(OnGameStart.CLOSE)
        requests.clear()
        // CLOSE asks only for EXIT. log true skips the account checks, so the game's own log file
        // is checked instead.
        launch(requests = requests, log = true)
        assertEquals(listOf(WindowRequest.EXIT), requests)
        val gameLog = Path.of(profile.gameDir, "logs", "ad-launcher-output.log")
        Await.until("the game's output in $gameLog") { Files.isRegularFile(gameLog) && "arg --username Steve" in Files.readAllLines(gameLog) }
    }

    /**
     * Runs [start] until play is no longer busy and returns the log since "Play pressed": the game's lines
     * (checked to carry the account name and the game dir), or with [log] every line as logged.
     */
    private fun launch(start: () -> Unit = { app.play.play() }, requests: MutableList<WindowRequest>? = null, log: Boolean = false): List<String> {
        app.windowRequest = null
        start()
        val deadline = System.currentTimeMillis() + 240_000
        do {
            // A request is recorded only when it differs from the last one recorded, so a request
            // seen on several polls counts once; with no list, nothing is recorded.
            app.windowRequest?.takeIf { it != requests?.lastOrNull() }?.let { requests?.add(it) }
            // On timeout the whole log becomes the failure message.
            check(System.currentTimeMillis() < deadline) { app.log.snapshot() }
            Thread.sleep(20)
        } while (app.play.isBusy)
        // One more look after play ends catches the request made on exit, such as RESTORE.
        app.windowRequest?.takeIf { it != requests?.lastOrNull() }?.let { requests?.add(it) }
        // Only the lines after the last Play pressed belong to this launch; earlier launches stay
        // in the log.
        val lines = app.log.snapshot().substringAfterLast("Play pressed").lines()
        if (log || app.play.state !is PlayState.Idle) return lines
        // Cuts each line after its first "] ", leaving the game's own text, such as arg --version
        // 1.20.1.
        val game = lines.map { it.substringAfter("] ") }
        val dir = app.settings.profile!!.gameDir
        assertTrue("arg --username Steve" in game && "arg --gameDir $dir" in game, lines.joinToString("\n"))
        return game
    }

    companion object {
        /** The stand-in game ends on its own a second after it is up. */
        const val EXIT_SOON = "-Dstub.exitAfter=1"
        lateinit var app: AppController
        lateinit var firstProfile: String

        @BeforeAll
        @JvmStatic
        fun firstRun() {
            // Creates the fresh home and the first-run controller once for the class, with JVM
            // arguments that make each game exit soon.
            app = TestHome.firstRun()
            app.settings.setJvmArgs(EXIT_SOON)
            firstProfile = app.settings.profile!!.id
        }
    }
}
