/*
 * Drives the Settings page's actions against one AppController made by TestHome.firstRun. It then
 * builds a fresh AppController to read each choice back from what was saved. The companion holds
 * that controller for every test, so the tests see each other's changes. The settings backup test
 * expects an empty backup history when it starts. Backup and restore only queue work on app.tasks,
 * so waitForTasks polls until nothing is running before any check.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.mutableStateOf
import com.talsanix.app.AppPaths
import com.talsanix.app.Await
import com.talsanix.app.TestHome
import com.talsanix.app.TestScene
import com.talsanix.app.state.AppController
import com.talsanix.app.state.AppDialog
import com.talsanix.app.ui.Palettes
import com.talsanix.app.ui.ThemeId
import com.talsanix.app.ui.ThemeState
import com.talsanix.app.ui.shell.Sidebar
import com.talsanix.app.ui.shell.SidebarCollapse
import com.talsanix.core.backup.BackupEntry
import com.talsanix.core.backup.BackupKind
import com.talsanix.core.model.OnGameStart
import java.awt.image.BufferedImage
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Each Settings control, through the action the page hands it, as a restarted launcher reads it back. */
class SettingsPageTest {

    companion object {
        private lateinit var app: AppController

        @JvmStatic
        @BeforeAll
        fun firstRun() {
            app = TestHome.firstRun()
        }

        /**
         * Polls until the running list is empty, because backup, restore and delete-style actions
         * queue their work on app.tasks rather than finishing inline.
         */
        private fun waitForTasks() = Await.until("the running tasks") { app.tasks.running.isEmpty() }

        /**
         * BackupHistoryLoader is invoked with the runBlocking scope, so the list of backup entries
         * is complete before the test reads it.
         */
        private fun history(): List<BackupEntry> = runBlocking { BackupHistoryLoader(app)(this) }
    }

    @Test
    fun appearanceAndLauncherControlsAreSaved() {
        ThemeSelect(app, ThemeId.END)()
        selectScene(app, "outer-isles")
        val brightness = mutableStateOf(0.5f)
        // BackgroundDimChange only writes the slider state; the value reaches the saved appearance
        // when BackgroundDimApply reads that state next, so the order of these two calls matters.
        BackgroundDimChange(brightness)(0.8f)
        BackgroundDimApply(app, brightness)()
        BackgroundsToggle(app)(false)
        ReduceMotionToggle(app)(true)
        ShowLabelsToggle(app)(false)
        // The update is built from the current collapsed flag, and the read-back below expects
        // sidebarCollapsed saved as true.
        app.updateAppearance(SidebarCollapse(app.appearance.sidebarCollapsed))
        setSystemNotifications(app, false)
        BehaviourOnGameStart(app.settings)(OnGameStart.MINIMIZE)
        app.settings.update(DownloadsLimit(4))
        app.settings.setShowSnapshots(true)
        app.settings.setCheckForUpdates(false)
        // The URL is passed with a space on each side, and the saved override is compared without
        // them, so the stored value is trimmed.
        app.settings.setManifestOverride(" http://localhost/manifest.json ")
        AccountsSkinSync(app)(false)

        // A new AppController loads settings from disk, so every assertion below checks what was
        // written rather than in-memory state.
        val saved = AppController().settings.settings
        val look = saved.appearance
        assertEquals("end" to "outer-isles", look.theme to look.scene)
        assertEquals(0.8f, look.backgroundBrightness)
        assertFalse(look.animatedBackground)
        assertTrue(look.reduceMotion)
        assertTrue(look.sidebarCollapsed)
        assertFalse(look.showLabels)
        assertFalse(look.systemNotifications)
        assertEquals(OnGameStart.MINIMIZE, saved.onGameStart)
        assertEquals(4, saved.maxConcurrentDownloads)
        assertTrue(saved.showSnapshots)
        assertFalse(saved.checkForLauncherUpdates)
        assertEquals("http://localhost/manifest.json", saved.manifestUrlOverride)
        assertFalse(saved.shareSkin)

        // Without labels the sidebar shows its icons only, even when it isn't compact.
        TestScene { Sidebar(app, compact = false) }.use { sidebar ->
            assertFalse("Home" in sidebar.texts())
            // Turning labels back on while the scene is open must recompose the sidebar; until
            // polls the rendered texts for the page name.
            ShowLabelsToggle(app)(true)
            sidebar.until("the page names") { "Home" in sidebar.texts() }
        }

        // A picture of one's own is copied into the data folder and shown as the "custom" scene.
        val picked = Files.createTempDirectory(TestHome.dir, "pictures").resolve("Lake.PNG")
        // A real 64×32 PNG is written because the thumbnail is decoded from it; the upper-case
        // extension is kept, and the copied file keeps the same name.
        ImageIO.write(BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", picked.toFile())
        useCustomPicture(app, picked)
        val custom = AppController().appearance
        assertEquals("custom", custom.scene)
        assertEquals(AppPaths.backgroundsDir.resolve("Lake.PNG").toString(), custom.customBackgroundPath)
        // The thumbnail comes back at 320×180 from a 64×32 source, so loadCustomThumb produces
        // that fixed size regardless of the input.
        val thumb = runBlocking { loadCustomThumb(custom.customBackgroundPath!!) }!!
        assertEquals(320 to 180, thumb.width to thumb.height)
    }

    @Test
    fun accountsButtonsOpenTheDialogsAndSwitch() {
        AccountsAddAccount(app)()
        assertEquals(AppDialog.ADD_ACCOUNT, app.dialog)
        AccountsManage(app)()
        assertEquals(AppDialog.MANAGE_ACCOUNTS, app.dialog)
        // A second account is created after Steve is picked, so that activating Steve is a real
        // switch between two accounts.
        val steve = app.accounts.accounts.single { it.username == "Steve" }
        app.accounts.create("Alex")
        AccountActivate(app, steve)()
        assertEquals(steve.id, app.accounts.activeAccountId)
        // The active id is also read through a new controller's account service, showing the
        // switch was saved.
        assertEquals(steve.id, AppController().services.accountService.state().activeAccountId)
    }

    @Test
    fun settingsBackupRestoresAfterAChange() {
        ThemeSelect(app, ThemeId.NETHER)()
        // The completion callback is empty; only the backup file the task writes matters here.
        app.tasks.run("Back up", {}, BackupConfigTask(app))
        waitForTasks()
        val backup = history().single()
        assertEquals(BackupKind.SETTINGS, backup.kind)

        ThemeSelect(app, ThemeId.OVERWORLD)()
        // An instance added after the backup must not survive the restore, which leaves only the
        // one that existed at backup time.
        app.instances.create("Later", app.settings.profile!!.version)
        RunRestoreSettings(app, backup)()
        waitForTasks()
        assertEquals("nether", app.appearance.theme)
        // ThemeState.palette is global, so the restore also repaints the running app, not only the
        // saved file.
        assertEquals(Palettes.of(ThemeId.NETHER), ThemeState.palette)
        assertEquals(1, app.instances.instances.size)
        assertEquals("nether", AppController().appearance.theme)

        // The restore backed up what it replaced; delete removes one entry and closes the confirmation.
        val before = history()
        // Two entries: the manual backup plus the one the restore made of the settings it
        // replaced.
        assertEquals(2, before.size)
        val confirm = mutableStateOf<BackupEntry?>(backup)
        val refresh = mutableStateOf(0)
        // Deleting clears the confirmation state and raises the refresh counter by one, so the
        // list reloads.
        DeleteBackupAction(app, backup, confirm, refresh)()
        assertEquals(before - backup, history())
        assertFalse(Files.exists(backup.path))
        assertNull(confirm.value)
        assertEquals(1, refresh.value)

        // The folder buttons reach the desktop's opener where Java's desktop can't open a folder.
        app.settings.openGameFolder()
        app.settings.openLogsFolder()
        // A failed open is written to the log as "Couldn't open" instead of throwing, so the check
        // reads the log snapshot.
        assertFalse("Couldn't open" in app.services.log.snapshot())

        // Show log opens the details view on the launcher's log.
        app.showDetails("")
        // The details text is checked for the startup line that the launcher's log contains.
        assertTrue(app.detailsText!!.contains("Fireout Client started"))
    }
}
