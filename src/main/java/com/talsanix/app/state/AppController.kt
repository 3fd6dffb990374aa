package com.talsanix.app.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsanix.app.AppPaths
import com.talsanix.app.AppServices
import com.talsanix.app.LauncherLog
import com.talsanix.app.ui.Palettes
import com.talsanix.app.ui.ThemeId
import com.talsanix.app.ui.ThemeState
import com.talsanix.app.ui.components.Images
import com.talsanix.app.ui.shell.Scenes
import com.talsanix.core.model.AppearanceSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.nio.file.Files

/**
 * This is 15 seconds.
 */
private const val UPDATE_CHECK_DELAY_MS = 15000L

/** The single app-wide state holder: owns every domain controller and the shell navigation. */
class AppController {

    val log = LauncherLog(AppPaths.logsDir)
    val services = AppServices(log)
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and IO suits the file and
     * network work launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val notifications = NotificationCenter()
    val tasks = Tasks(notifications, log)
    val accounts = AccountsController(services)
    val settings = SettingsController(services)
    val instances = InstancesController(services, settings)
    val java = JavaController()
    // Pending request for the launcher window, raised by play.
    var windowRequest: WindowRequest? by mutableStateOf(null)
    /** Bumped each time the window is asked to take focus. */
    var focusRequests by mutableStateOf(0)
        private set
    val microsoft = MicrosoftAccounts(services, accounts)
    val optimisation = OptimisationController(services, settings)
    val hosting = HostingController(services, tasks, notifications)
    val updates = UpdateController(services, settings, notifications)
    // Keyed off the update gate, which must exist before play.
    val play = PlayController(services, accounts, settings, notifications, microsoft::credentialsFor,
        optimisation, { updates.required }, { windowRequest = it })

    var page: Page by mutableStateOf(Page.HOME)
    /** The open popup, if any. */
    var dialog: AppDialog? by mutableStateOf(null)
    /** Text shown in the details view, if open. */
    var detailsText: String? by mutableStateOf<String?>(null)
    var notificationsOpen by mutableStateOf(false)
    val appearance: AppearanceSettings get() = settings.settings.appearance

    /** First run: setup isn't finished and no account exists yet. */
    var needsFirstRun by mutableStateOf(
        !settings.settings.firstRunComplete && accounts.accounts.isEmpty(),
    )
        private set

    fun navigate(to: Page) {
        // Navigating closes the notifications panel.
        page = to
        notificationsOpen = false
    }

    /** Persist an appearance change and reapply the theme palette. */
    fun updateAppearance(transform: (AppearanceSettings) -> AppearanceSettings) {
        settings.update { copy(appearance = transform(appearance)) }
        applyTheme()
    }

    /** Done once: a painted scene is swapped for the theme's photo scene. */
    private fun adoptPhotoScenes() {
        // The flag is saved with the appearance settings, so the swap happens at most once per
        // settings store.
        if (appearance.photoScenesApplied) return
        updateAppearance { a ->
            val theme = ThemeId.entries.firstOrNull { it.name.equals(a.theme, true) } ?: ThemeId.OVERWORLD
            val scene = if (Scenes.isPainted(a.scene)) Scenes.forTheme(theme).id else a.scene
            a.copy(scene = scene, photoScenesApplied = true)
        }
    }

    internal fun applyTheme() {
        ThemeState.palette = Palettes.of(
            ThemeId.entries.firstOrNull { it.name.equals(appearance.theme, true) } ?: ThemeId.OVERWORLD,
        )
    }

    fun finishFirstRun(username: String, memoryMb: Int) {
        // Reuse an existing Microsoft account instead of minting a duplicate local one.
        val account = accounts.activeAccount?.takeIf { it.isMicrosoft } ?: accounts.create(username)
        settings.completeFirstRun(account.id, memoryMb)
        instances.refresh()
        // This is the only place the flag is cleared, since the setter is private.
        needsFirstRun = false
    }

    /** Ask the window to come to the front. */
    fun requestFocus() { focusRequests++ }

    fun showDetails(text: String) {
        // A blank text shows the current log snapshot instead.
        detailsText = text.ifBlank { log.snapshot() }
    }

    /** Check for updates right away. */
    fun checkUpdatesNow() {
        updates.check(true)
    }

    /**
     * This runs after every property above is initialised, so needsFirstRun already holds its
     * start-up value here.
     */
    init {
        // createDirectories also makes missing parents and does nothing if the directory already
        // exists.
        Files.createDirectories(AppPaths.launcherRoot)
        Files.createDirectories(AppPaths.dataRoot)
        Files.createDirectories(AppPaths.instancesRoot)
        // Covers the case where the scenes were already adopted: updateAppearance reapplies the
        // theme itself, but the early return skips that, so applyTheme below is still needed.
        adoptPhotoScenes() // adopters get their theme's photo scene, once
        applyTheme()
        Images.downloader = services.downloader
        log.add("Fireout Client started")
        AppPaths.takeMigrationNotes().forEach(log::add)
        // Self-healing gate: when setup is past the first-run page and an active account exists but
        // the profile or the marker is missing, rebuild it silently, keeping the saved memory
        // choice or falling back to the 4 GB default.
        val active = accounts.activeAccount
        // A missing profile falls back to 4096 MB.
        if (!needsFirstRun && active != null && (settings.profile == null || !settings.settings.firstRunComplete))
            settings.completeFirstRun(active.id, settings.profile?.maxMemoryMb ?: 4096)
        instances.refresh()
        // Unpack bundled offline launch data before play needs it, then run the delayed update check.
        scope.launch {
            // runCatching keeps an unpack failure from skipping the update check that follows.
            runCatching { services.ensureBundledOfflinePack() }
                .onFailure { log.add("Offline bundle unpack failed: ${it.message}") }
            delay(UPDATE_CHECK_DELAY_MS) // let startup settle before the first update check
            updates.check()
        }
    }
}
