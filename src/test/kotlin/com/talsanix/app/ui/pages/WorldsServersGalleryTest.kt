/*
 * Tests the Servers, Worlds and Gallery pages by calling the functions the pages hand to their
 * buttons, then reading files on disk or the task list to see the effect. All tests share one
 * AppController from TestHome.firstRun, and most first create an instance of their own. gameDir is
 * re-read from app.settings.profile on every use, so paths follow the profile that is current at
 * that moment. Background work is awaited through Await by task title. Compose pages run inside
 * TestScene, whose until polls the rendered texts. The world helper writes a gzip NBT level.dat,
 * which is what marks a folder as a world.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.HorizontalAlignmentLine
import androidx.compose.ui.layout.Measured
import com.talsanix.app.AppPaths
import com.talsanix.app.Await
import com.talsanix.app.TestHome
import com.talsanix.app.TestScene
import com.talsanix.app.state.AppController
import com.talsanix.app.state.PlayState
import com.talsanix.app.state.Progress
import com.talsanix.app.state.TaskStatus
import com.talsanix.core.backup.BackupKind
import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.servers.ServerEntry
import com.talsanix.core.servers.ServerList
import com.talsanix.core.servers.ServerPing
import com.talsanix.core.worlds.WorldService
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import net.kyori.adventure.nbt.BinaryTagIO
import net.kyori.adventure.nbt.CompoundBinaryTag
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.io.TempDir

/** The Servers, Worlds (+ Backups) and Gallery pages' actions on the program as AppController builds it. */
class WorldsServersGalleryTest {
    companion object {
        lateinit var app: AppController

        @JvmStatic
        @BeforeAll
        fun start() {
            app = TestHome.firstRun()
        }
    }

    /**
     * A getter rather than a stored value, so it resolves against whatever profile is selected at
     * each call.
     */
    private val gameDir get() = Path.of(app.settings.profile!!.gameDir)

    /** The Row the server row's buttons sit in. */
    private val row = object : RowScope {
        override fun Modifier.weight(weight: Float, fill: Boolean) = this
        override fun Modifier.align(alignment: Alignment.Vertical) = this
        override fun Modifier.alignBy(alignmentLine: HorizontalAlignmentLine) = this
        override fun Modifier.alignByBaseline() = this
        override fun Modifier.alignBy(alignmentLineBlock: (Measured) -> Int) = this
    }

    @Test
    fun `servers dat lists, edits, removes and stars entries, survives a reload, and Join plays it`() {
        // A profile of its own, whose version the stand-ins don't know: Join starts and fails without a game.
        app.instances.create("Servers", VersionChoice("0.0-none", Loader.VANILLA))
        val file = gameDir.resolve("servers.dat")
        val list = ServerList(file)
        val editing = mutableStateOf<Pair<Int?, ServerEntry>?>(null)
        // Adding opens the form for a new entry, so the pair's index is null.
        addServerClick(editing)()
        assertEquals(null, editing.value?.first)
        // The edit form's Save: add with no index, update with one.
        list.add("Alpha", "alpha.example")
        list.add("Beta", "beta.example:25570")
        editServer(1, list.load()[1], editing)()
        // Using the index the edit action stored, update replaces entry 1 in place with the new
        // name and address.
        list.update(editing.value!!.first!!, "Beta 2", "beta.example")

        val message = mutableStateOf<Pair<String, Boolean>?>(null)
        val reload = mutableStateOf(0)
        val favorites = mutableStateOf(emptySet<String>())
        with(row) {
            // false is the entry's current favourite flag, so the toggle adds beta.example to the
            // saved favourites file.
            toggleFavorite(false, list.load()[1], favorites)()
            // Removing index 0 drops Alpha: the message's error flag is false, the reload counter
            // goes to 1, and a servers.dat_ad_backup copy is left beside the file.
            removeServer(list, 0, list.load()[0], message, reload)()
        }
        assertEquals(false, message.value?.second)
        assertEquals(1, reload.value)
        assertTrue(file.resolveSibling("servers.dat_ad_backup").exists())
        assertEquals(listOf("Beta 2" to "beta.example"), ServerList(file).read().map { it.name to it.address })
        assertEquals(listOf("beta.example"), Files.readAllLines(AppPaths.favoriteServersFile))

        // A servers.dat the game left damaged: removing reports it instead of throwing.
        file.writeText("not nbt")
        with(row) { removeServer(list, 0, ServerEntry("Beta 2", "beta.example"), message, reload)() }
        assertEquals(true, message.value?.second)

        playServer(app, ServerEntry("Beta 2", "beta.example"))()
        assertIs<PlayState.Working>(app.play.state)
        // Join switches to Working at once; waiting until isBusy is false lets the failure settle
        // before the state is checked.
        Await.until("Join to end") { !app.play.isBusy }
        assertIs<PlayState.Failed>(app.play.state)
    }

    @Test
    fun `the page's rows show the stand-in server's motd, players and version, a closed port not reachable, Ping all again`(@TempDir dir: Path) {
        app.instances.create("Ping", VersionChoice("1.21.11", Loader.VANILLA))
        val loopback = InetAddress.getLoopbackAddress().hostAddress
        // Two ports are bound to 0 and released at once: the first is for the server to listen on,
        // the second stays closed so its ping finds nothing.
        val (port, closed) = List(2) { ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort } }
        // max-players=5 is what the online row later shows as 0/5 players.
        dir.resolve("server.properties").writeText("server-port=$port\nserver-ip=$loopback\nmax-players=5\nmotd=§aPage §lping\n")
        dir.resolve("eula.txt").writeText("eula=true\n")
        // What a served server jar carries beside the stand-in's class.
        dir.resolve("stub-server.properties").writeText("version=1.21.11\nprotocol=774\n")
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // The server runs in its own JVM from stubs.jar, with dir on the classpath so the
        // properties file there is found; output goes to out.log for the start check.
        val server = ProcessBuilder(java, "-cp", "${Path.of("stubs/target/stubs.jar").toAbsolutePath()}${File.pathSeparator}$dir", "stubs.GameServer", "nogui")
            .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start()
        try {
            val log = dir.resolve("out.log")
            // Waiting also ends if the process has died, so a failed start doesn't hang the test;
            // the log then serves as the assertion message below.
            Await.until("the server to start") { "Done (" in log.readText() || !server.isAlive }
            val up = "$loopback:$port"
            ServerList(gameDir.resolve("servers.dat")).save(listOf(ServerEntry("Closed", "$loopback:$closed"), ServerEntry("Stand-in", up)))
            // A direct ServerPing call checks the served icon's first four bytes before the page
            // is rendered.
            assertContentEquals(byteArrayOf(-119, 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), ServerPing.ping(up).icon?.copyOf(4))
            TestScene { ServersPage(app) }.use { scene ->
                scene.until("both rows' status") { "0/5 players" in scene.texts() && "Not reachable" in scene.texts() }
                // The motd without its colour and style codes.
                assertTrue(listOf("● Online", "Page ping", "1.21.11").all { it in scene.texts() }, log.readText())
                // stop is sent on stdin; once the process has exited, Ping all must mark the
                // formerly online row as not reachable too.
                server.outputStream.write("stop\n".toByteArray())
                server.outputStream.flush()
                assertTrue(server.waitFor(30, TimeUnit.SECONDS))
                scene.click("Ping all")
                scene.until("both rows not reachable") { scene.texts().count { it == "Not reachable" } == 2 }
            }
        } finally {
            // Sending stop again covers an exception thrown earlier; runCatching absorbs a write
            // to an already closed stream, and a server still running after ten seconds is killed.
            server.outputStream.runCatching { write("stop\n".toByteArray()); flush() }
            if (!server.waitFor(10, TimeUnit.SECONDS)) server.destroyForcibly()
        }
    }

    @Test
    fun `a world lists, renames, duplicates, exports, imports, backs up, restores and deletes`(@TempDir out: Path) {
        app.instances.create("Worlds", VersionChoice("1.21.11", Loader.VANILLA))
        val saves = gameDir.resolve("saves")
        val worlds = WorldService(saves)
        world(saves.resolve("Island"))
        // loadWorlds is a suspend call, so runBlocking waits for the list; GameType 1 in the
        // helper's level.dat is reported as Creative.
        val world = runBlocking { loadWorlds(worlds) }.single()
        assertEquals("Island" to "Creative", world.name to world.gameMode)

        var notice: Pair<String, Boolean>? = null
        var closes = 0
        var reloads = 0
        // The new name is given with spaces and the notice shows it trimmed; only the level name
        // changes, while the folder stays Island, which the later copies rely on.
        renameWorld(worlds, world, " Isle ", { reloads++ }, { closes++ }, { notice = it })
        assertEquals("Renamed to Isle" to false, notice)
        // A folder that doesn't exist makes the rename report an error notice instead of throwing.
        renameWorld(worlds, world.copy(folder = saves.resolve("Gone")), "X", { reloads++ }, { closes++ }, { notice = it })
        assertEquals(true, notice?.second)

        WorldDuplicateAction(app, world, worlds)()
        // Copies are named from the folder Island with a counter: (2) for this duplicate, then (3)
        // for the import and (4) for the restore.
        assertEquals("Copied as Island (2)", Await.task(app, "Duplicating Island").message)
        val zip = out.resolve("Isle.zip")
        ExportWorld(world, app, worlds).export(zip)
        assertEquals("Exported to Isle.zip", Await.task(app, "Exporting Island").message)
        // The import task is called directly with a no-op Progress and returns its result message.
        assertEquals("Imported as Island (3)", WorldPickImportTask(worlds, zip)(Progress { _, _ -> }))
        WorldBackupAction(app, world)()
        assertEquals(TaskStatus.State.DONE, Await.task(app, "Backing up Island").state)
        val backup = backupHistory(app).first { it.kind == BackupKind.WORLD }
        RunRestoreWorld(app, backup, saves) { reloads++ }()
        assertEquals("Restored as Island (4)", Await.task(app, "Restoring Island").message)
        val listed = runBlocking { loadWorlds(worlds) }
        // All four folders show the level name Isle, since duplicating, exporting and restoring
        // carry level.dat over unchanged.
        assertEquals(List(4) { "Isle" }, listed.map { it.name })

        // The trash may be out of reach (a headless JDK): then the page says so and the folder stays.
        deleteWorld(world, { reloads++ }, { closes++ }, { notice = it })
        // The error flag must equal whether the folder is still there: either the trash took it,
        // or the notice reports the failure.
        assertEquals(notice?.second, world.folder.exists(), notice?.first)
        // The totals count every close and reload callback that the renames, the restore and the
        // delete invoked.
        assertEquals(3 to 4, closes to reloads)
        val copy = listed.first { it.folder.fileName.toString() == "Island (2)" }
        // backUpAndDelete makes a world backup before deleting, so there are two world backups
        // whatever the deletion's outcome; the task fails exactly when the folder remains.
        backUpAndDelete(app, copy) { closes++ }
        val deleted = Await.task(app, "Deleting Isle").state
        assertEquals(copy.folder.exists(), deleted == TaskStatus.State.FAILED)
        assertEquals(2, backupHistory(app).count { it.kind == BackupKind.WORLD })
    }

    @Test
    fun `world zips dropped onto the page are imported, a zip without level dat fails`(@TempDir out: Path) {
        app.instances.create("Drops", VersionChoice("1.21.11", Loader.VANILLA))
        val saves = gameDir.resolve("saves")
        for (name in listOf("Meadow", "Island")) {
            world(out.resolve(name))
            WorldService(saves).exportZip(out.resolve(name), out.resolve("$name.zip"))
        }
        // A zip holding only notes.txt has no level.dat, so its import must fail with the message
        // checked below.
        ZipOutputStream(Files.newOutputStream(out.resolve("notes.zip"))).use { it.putNextEntry(ZipEntry("notes.txt")) }
        TestScene { WorldsPage(app) }.use { scene ->
            scene.until("the page") { "No worlds yet" in scene.texts() }
            // Dropping two zips starts one import task per file, each titled with the file name.
            scene.drop(listOf(out.resolve("Meadow.zip").toFile(), out.resolve("Island.zip").toFile()))
            assertEquals("Imported as Meadow", Await.message(app, "Importing Meadow.zip"))
            assertEquals("Imported as Island", Await.message(app, "Importing Island.zip"))
            scene.drop(listOf(out.resolve("notes.zip").toFile()))
            assertEquals("notes.zip holds no level.dat, so it isn't a world.", Await.message(app, "Importing notes.zip", failed = true))
            // The failed drop adds nothing, so the count stays at the two imported worlds.
            scene.until("both worlds listed") { "2 worlds" in scene.texts() }
        }
    }

    @Test
    fun `screenshots of two instances show in the gallery and one becomes the background`() {
        val first = app.settings.profile!!
        val second = app.instances.duplicate(first.id)!!
        // notes.txt isn't an image and is left out of the shots, while the upper-case .JPG is
        // accepted; each shot is tagged with the name of the instance it came from.
        for ((profile, name) in listOf(first to "2024-05-01_10.00.00.png", second to "sunset.JPG", second to "notes.txt")) {
            val dir = Files.createDirectories(Path.of(profile.gameDir, "screenshots"))
            // Three bytes are enough, since the gallery lists files by name here rather than
            // decoding them.
            Files.write(dir.resolve(name), byteArrayOf(1, 2, 3))
        }
        val shots = runBlocking { loadShots(app) }
        assertEquals(
            setOf("2024-05-01_10.00.00.png" to first.name, "sunset.JPG" to second.name),
            shots.map { it.path.fileName.toString() to it.profile }.toSet(),
        )

        val shot = shots.first { it.profile == second.name }
        // ShotAppearanceUpdate maps the current appearance to one whose scene is screenshot and
        // whose custom path is this shot.
        app.updateAppearance { ShotAppearanceUpdate(shot)(it) }
        // reload reads the settings file back, so the check below is on what was saved.
        app.settings.reload()
        assertEquals("screenshot" to shot.path.toString(), app.appearance.scene to app.appearance.customBackgroundPath)

        // The viewer's Delete closes the viewer, so the confirmation under it shows.
        TestScene { GalleryPage(app) }.use { scene ->
            scene.until("the gallery") { "sunset.JPG" in scene.texts() }
            scene.click("sunset.JPG")
            scene.click("Delete")
            // The viewer's "Open original" text is gone while the trash confirmation is shown.
            assertTrue("Open original" !in scene.texts() && "Delete sunset.JPG? It will be moved to the $TRASH_NAME." in scene.texts())
        }

        val outcome = deleteScreenshot(shot.path)
        // As with worlds, the trash may be unavailable, so the error flag must match whether the
        // file stayed.
        assertEquals(outcome.error, shot.path.exists(), outcome.message)
        assertTrue("sunset.JPG" in outcome.message)
    }

    @Test
    fun `the pages compose over their files`() {
        app.instances.create("Pages", VersionChoice("1.21.11", Loader.VANILLA))
        ServerList(gameDir.resolve("servers.dat")).add("Alpha", "127.0.0.1:1")
        world(gameDir.resolve("saves/Shown"))
        for (page in listOf<@Composable () -> Unit>({ ServersPage(app) }, { WorldsPage(app) }, { GalleryPage(app) })) {
            // Each page is rendered three times at 1280×800 over the files written above; the test
            // passes when no frame throws.
            TestScene(1280, 800, page).use { scene -> repeat(3) { scene.render() } }
        }
    }

    /** A creative world named after its folder. */
    private fun world(folder: Path) {
        // GameType 1 is what the world list reports as Creative, and LevelName is the folder name;
        // the file is gzip-compressed NBT under a Data compound.
        val level = CompoundBinaryTag.builder().putString("LevelName", folder.fileName.toString()).putInt("GameType", 1).build()
        BinaryTagIO.writer().write(CompoundBinaryTag.builder().put("Data", level).build(),
            Files.createDirectories(folder).resolve("level.dat"), BinaryTagIO.Compression.GZIP)
    }
}
