/*
 * Three ordered tests run on one fresh home, and each makes its own AppController, so every step
 * also shows what a restart reads back from disk. The first covers adopting the legacy data
 * folder, the single-instance lock and focus channel, and the first-run wizard. The second covers
 * offline accounts and the third covers profiles and their settings. The later tests rely on the
 * first having finished the first run with one account and one default profile.
 */
package com.talsanix.app.state

import com.talsanix.app.AppPaths
import com.talsanix.app.Await
import com.talsanix.app.SingleInstanceChannel
import com.talsanix.app.TestHome
import com.talsanix.app.TestScene
import com.talsanix.app.ui.ThemeId
import com.talsanix.app.ui.UpdateAppearanceAction
import com.talsanix.app.ui.pages.PlayPage
import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import com.talsanix.infra.lock.SingleInstanceFileLock
import java.nio.file.Files
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestMethodOrder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Start-up, first run, accounts and profiles as the launcher's own AppController joins them, on one fresh home. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class PlatformJobsTest {

    @Test
    @Order(1)
    fun startUpFirstRunAndRestart() {
        // Reading dir here creates the temporary home and sets user.home before the AppController
        // below is made.
        val home = TestHome.dir
        // A data folder of the launcher's earlier name is adopted, and the paths saved in it follow it.
        val legacy = Files.createDirectories(home.resolve(".local/share/ADClient/launcher"))
        // The saved line holds an absolute path inside the legacy folder; the check below shows it
        // rewritten to the same name under dataRoot.
        Files.writeString(legacy.resolve("favorite-servers.txt"), "${legacy.resolve("x")}\n")
        val app = AppController()
        listOf(AppPaths.launcherRoot, AppPaths.dataRoot, AppPaths.instancesRoot).forEach {
            assertTrue(Files.isDirectory(it) && it.startsWith(home), "$it")
        }
        // The legacy folder no longer exists once its data has been adopted.
        assertFalse(Files.exists(legacy))
        assertEquals("${AppPaths.dataRoot.resolve("x")}\n", Files.readString(AppPaths.favoriteServersFile))
        assertTrue(app.needsFirstRun)

        // One launcher holds the lock; a second start knocks on the first one's port instead.
        SingleInstanceFileLock(AppPaths.lockFile).use { lock ->
            assertTrue(lock.acquired())
            // A second lock on the same file fails while the first is held; after use closes the
            // first, the file can be locked again.
            SingleInstanceFileLock(AppPaths.lockFile).use { assertFalse(it.acquired()) }
        }
        SingleInstanceFileLock(AppPaths.lockFile).use { assertTrue(it.acquired()) }
        SingleInstanceChannel(AppPaths.instancePortFile).use { channel ->
            channel.listen(app::requestFocus)
            assertTrue(SingleInstanceChannel.requestFocus(AppPaths.instancePortFile))
            Await.until("focus") { app.focusRequests == 1 }
        }
        // Once the channel is closed, a knock finds no listener and returns false.
        assertFalse(SingleInstanceChannel.requestFocus(AppPaths.instancePortFile))

        // The wizard: a name, a memory choice and a theme, then Done.
        assertNotNull(app.accounts.usernameError("St"))
        assertNull(app.accounts.usernameError("Steve"))
        // The largest memory option is chosen, so the check below shows that the chosen value
        // reaches the profile.
        val memory = app.settings.memoryOptions.last().megabytes
        // Applying the theme now means the restart below can find it saved together with its
        // scene.
        UpdateAppearanceAction(app, ThemeId.NETHER)()
        app.finishFirstRun("Steve", memory)
        assertFalse(app.needsFirstRun)
        assertEquals("Steve", app.accounts.activeAccount?.username)
        // Finishing the first run creates exactly one profile, selected, with the chosen memory
        // and the default instance folder.
        val profile = app.instances.instances.single()
        assertEquals(profile, app.settings.profile)
        assertEquals(memory, profile.maxMemoryMb)
        assertEquals(AppPaths.defaultInstance.toString(), profile.gameDir)

        // A restart reads all of it back.
        val again = AppController()
        assertFalse(again.needsFirstRun)
        assertEquals("nether", again.appearance.theme)
        assertEquals("crimson-citadel", again.appearance.scene)
        // Read from the account service's stored state rather than from the accounts controller.
        val accounts = again.services.accountService.state()
        assertEquals("Steve", accounts.accounts.single { it.id == accounts.activeAccountId }.username)
        assertEquals(profile, again.settings.profile)
    }

    @Test
    @Order(2)
    fun offlineAccountsCreateSwitchRemove() {
        val app = AppController()
        // The first test left its one account active.
        val steve = app.services.accountService.state().activeAccountId!!
        val alex = app.accounts.create("Alex")
        assertEquals(alex.id, app.accounts.activeAccountId)
        // The duplicate check ignores case, so alex matches the existing Alex.
        assertEquals("You already have this account", app.accounts.usernameError("alex"))
        app.accounts.activate(steve)
        // The first account is activated before the second is deleted; a new controller then finds
        // only it, still active.
        app.accounts.delete(alex.id)
        assertEquals(listOf("Steve"), app.accounts.accounts.map { it.username })
        val saved = AppController().services.accountService.state()
        assertEquals(listOf(steve), saved.accounts.map { it.id })
        assertEquals(steve, saved.activeAccountId)
    }

    @Test
    @Order(3)
    fun profilesOnThePlayPage() {
        val app = AppController()
        val instances = app.instances
        val settings = app.settings
        // The first run's profile, still active from the first test.
        val default = settings.profile!!

        // Create opens the new profile; select switches back (the active-profile switch).
        val second = instances.create("Second", VersionChoice("1.21.1", Loader.FABRIC))
        // Creating a profile also creates its game folder and makes the profile active.
        assertTrue(Files.isDirectory(java.nio.file.Path.of(second.gameDir)))
        assertEquals(second.id, settings.profile?.id)
        instances.select(default.id)
        assertEquals(default.id, settings.profile?.id)
        // A new controller sees the same selection, so select writes it to disk.
        assertEquals(default.id, AppController().settings.profile?.id)
        instances.select(second.id)

        // Rename, memory cap, Java, JVM arguments and window size land in profiles.json.
        instances.edit(second.id) { it.copy(name = "Renamed") }
        // A huge request is capped, and the profile ends at settings.maxMemoryMb.
        settings.setMemory(1 shl 20)
        assertEquals(settings.maxMemoryMb, settings.profile?.maxMemoryMb)
        // 1000 MB is not kept as given: the profile ends at 3072.
        settings.setMemory(1000)
        assertEquals(3072, settings.profile?.maxMemoryMb)
        // Lays out a runtime folder with a game Java binary and a release file. The scan reads
        // JAVA_VERSION from that file and lists the runtime first, as the bundled one.
        val javaHome = AppPaths.launcherRoot.resolve("runtimes/java-runtime-delta/linux")
        Files.createDirectories(javaHome.resolve("bin"))
        Files.createFile(javaHome.resolve("bin").resolve(JavaController.GAME_JAVA))
        Files.writeString(javaHome.resolve("release"), "JAVA_VERSION=\"21.0.7\"\n")
        app.java.scan()
        // The scan runs in the background, and options stays null until it finishes.
        Await.until("java scan") { app.java.options != null }
        val bundled = app.java.options!!.first()
        assertEquals("21.0.7" to "Bundled with Fireout Client", bundled.version to bundled.source)

        // "Open folder" hands the game folder to the desktop; where none can open it, nothing breaks.
        TestScene { PlayPage(app) }.use { it.click("Open folder") }

        // The path is trimmed, and the JVM arguments are split on runs of whitespace, so the
        // double space and the trailing newline leave exactly two arguments.
        settings.setJavaPath(" ${bundled.path} ")
        settings.setJvmArgs("-Xss2m  -Da=1\n")
        settings.setResolution(1920, 1080)
        // Read through a new controller, so each setting is checked as saved rather than as held
        // in memory.
        val saved = AppController().instances.instances.first { it.id == second.id }
        assertEquals("Renamed", saved.name)
        assertEquals(3072, saved.maxMemoryMb)
        assertEquals(bundled.path, saved.javaPath)
        assertEquals(listOf("-Xss2m", "-Da=1"), saved.jvmArgs)
        assertEquals(1920 to 1080, saved.resolution.width to saved.resolution.height)
        // A blank Java path is stored as null.
        settings.setJavaPath("  ")
        assertNull(settings.profile?.javaPath)

        // Duplicate gets its own empty folder; deleting the active one selects another and keeps the files.
        val copy = instances.duplicate(second.id)!!
        // The copy appends (copy) to the name and gets its own folder, but keeps settings such as
        // the JVM arguments.
        assertEquals("Renamed (copy)", copy.name)
        assertNotEquals(second.gameDir, copy.gameDir)
        assertEquals(saved.jvmArgs, copy.jvmArgs)
        // The copies of a long name stay apart once cut to the 32 characters a name may have.
        instances.edit(copy.id) { it.copy(name = "Skyblock with the cousins!") }
        val copies = List(2) { instances.duplicate(copy.id)!! }
        // Names are capped at 32 characters. The first copy's name, 26 characters plus " (copy)",
        // would be 33, so its last character is cut. The second keeps " (copy 2)" whole and cuts
        // the base to 23 characters, since 23 + 9 = 32.
        assertEquals(listOf("Skyblock with the cousins! (copy", "Skyblock with the cousi (copy 2)"), copies.map { it.name })
        copies.forEach { instances.delete(it.id, deleteFiles = true) }
        // Deleting the active profile selects the remaining default profile.
        instances.delete(second.id, deleteFiles = true)
        assertEquals(default.id, settings.profile?.id)
        // With deleteFiles false, the game folder stays on disk.
        instances.delete(copy.id, deleteFiles = false)
        assertTrue(Files.isDirectory(java.nio.file.Path.of(copy.gameDir)))

        // The shared default folder can't be deleted; moved to a folder of its own, it can,
        // and deleting the last profile leaves none active.
        instances.delete(default.id, deleteFiles = false)
        assertEquals(listOf(default.id), instances.instances.map { it.id })
        val own = AppPaths.instancesRoot.resolve("moved")
        // Once its folder has moved to its own path, the same delete removes it, and no profile is
        // left active.
        instances.edit(default.id) { it.copy(gameDir = own.toString()) }
        assertEquals(own.toString(), settings.profile?.gameDir)
        instances.delete(default.id, deleteFiles = false)
        assertTrue(instances.instances.isEmpty())
        assertNull(settings.profile)
    }
}
