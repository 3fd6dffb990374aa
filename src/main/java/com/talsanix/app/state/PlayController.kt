package com.talsanix.app.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.talsanix.app.AppPaths
import com.talsanix.app.AppServices
import com.talsanix.app.BuildInfo
import com.talsanix.core.content.FabricApi
import com.talsanix.core.content.FpsCounter
import com.talsanix.core.content.FrameCaps
import com.talsanix.core.content.InstallDiscovery
import com.talsanix.core.content.OptionsMemory
import com.talsanix.core.content.PresetOptions
import com.talsanix.core.content.SettingsImport
import com.talsanix.core.launch.LaunchCredentials
import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.model.Loader
import com.talsanix.core.model.LocalAccount
import com.talsanix.core.model.OnGameStart
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.modpacks.ModpackProgress
import com.talsanix.core.modpacks.ModpackStage
import com.talsanix.core.modpacks.OptimisationProfile
import com.talsanix.core.service.FixAction
import com.talsanix.core.service.FriendlyError
import com.talsanix.core.service.PlayProgress
import com.talsanix.core.service.PlayRequest
import com.talsanix.core.service.PlayStep
import com.talsanix.core.skin.SkinShare

import java.nio.file.Files
import java.nio.file.Path

import kotlin.concurrent.thread

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Drives one launch to completion: create the shared pipeline, prepare the
 * profile's optimisation pack first (a network step that can fail), forward
 * pipeline progress to the UI state, respond to the on-start setting once the
 * game is up, and turn any failure into a structured error with an action.
 */
class PlayController(
    private val services: AppServices,
    private val accounts: AccountsController,
    private val settings: SettingsController,
    private val notifications: NotificationCenter,
    private val credentials: (LocalAccount) -> LaunchCredentials? = { null },
    private val optimisation: OptimisationController? = null,
    private val updateRequired: () -> Boolean = { false },
    private val onWindowRequest: (WindowRequest) -> Unit,
) {
    /** Bumps each time a game session ends, so the library's status re-checks. */
    var sessionsChanged by mutableStateOf(0)
        private set

    // SupervisorJob keeps one failed launch from cancelling the scope for later ones. IO suits
    // attempt, which blocks on downloads and on waitFor until the game exits.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    var state: PlayState by mutableStateOf(PlayState.Idle)
        private set

    val isBusy: Boolean get() = state is PlayState.Working || state is PlayState.Running

    fun play(repair: Boolean = false, joinServer: String? = null, joinWorld: String? = null) {
        // Running counts as busy, so PLAY is ignored for as long as a watched game is open.
        if (isBusy) return
        // A newer launcher is already downloaded and has to be installed first.
        if (updateRequired()) {
            state = PlayState.Failed(
                FriendlyError(
                    "Update required",
                    "This version of Fireout Client is no longer supported. " +
                        "Restart to install the update (it's already downloaded), then play.",
                    FixAction.OPEN_SETTINGS,
                    "",
                ),
            )
            return
        }
        val account = accounts.activeAccount
        val profile = settings.profile
        if (account == null || profile == null) {
            state = PlayState.Failed(
                FriendlyError("No account yet", "Add an account to play.", FixAction.OPEN_SETTINGS, ""),
            )
            return
        }
        val onStart = settings.settings.onGameStart
        val parallelism = settings.settings.maxConcurrentDownloads
        // Set before the coroutine starts, so a second play call that comes before the launch
        // begins is turned away by isBusy.
        state = PlayState.Working(PlayProgress(PlayStep.CHECKING))
        services.log.add(if (repair) "Repairing installation…" else "Play pressed")
        val request = PlayRequest(
            profile = profile,
            account = account,
            manifest = services.manifestLocation(),
            repair = repair,
            // With CLOSE the launcher exits once the game is up, so the game's
            // output goes to a log file in its own folder.
            gameLogFile = if (onStart == OnGameStart.CLOSE) {
                // For example, gameDir/logs/ad-launcher-output.log.
                Path.of(profile.gameDir, "logs", "ad-launcher-output.log")
            } else {
                null
            },
            quickJoinServer = joinServer,
            quickJoinWorld = joinWorld,
        )
        // This is null when no boost is selected or the selected one does not apply to this
        // profile.
        val boost = optimisation?.activeFor(profile)
        if (boost == null && optimisation?.selected != null) {
            // A boost is selected but doesn't apply to this profile: log why
            // PLAY starts the profile's own version instead.
            services.log.add(
                "BOOST FPS is for Fabric 1.21.11; ${profile.name} plays ${profile.version.label}, " +
                    "so PLAY starts that",
            )
        }
        val notice = notifications.post(
            NoticeKind.PROGRESS,
            when {
                repair -> "Repairing ${profile.name}"
                boost != null -> "Preparing ${boost.displayName}"
                else -> "Preparing ${profile.version.label}"
            },
        )
        scope.launch { attempt(request, onStart, parallelism, autoRepairUsed = repair, notice, boost) }
    }

    /**
     * Runs the pipeline, surfacing each step, then optionally retries once with
     * a full verify pass when the failure looks repairable.
     */
    private fun attempt(
        request: PlayRequest,
        onStart: OnGameStart,
        parallelism: Int,
        autoRepairUsed: Boolean,
        notice: Long,
        boost: OptimisationProfile? = null,
    ) {
        // Starts below any real percentage so the first report, even 0%, updates the notice. A
        // retry calls attempt again and gets its own counter.
        var lastPct = -1
        val failure: FriendlyError? = try {
            // Resolve the boost target first; it may download the pack.
            val ready = if (boost != null) {
                // Falls back to the unchanged request when the boost yields none.
                prepareBoost(boost, request) ?: request
            } else {
                request
            }
            // A boosted launch already brings its own mods; only a plain
            // profile switches to the mods of its version.
            if (boost == null) activateVersionMods(ready.profile)
            // Settings go in place before the game reads them.
            prepareSettings(ready, boost)
            // Credentials are resolved just before launch.
            val signed = ready.copy(credentials = credentials(ready.account))
            val pipeline = services.playPipeline(parallelism)
            val process = pipeline.run(
                signed,
                { progress ->
                    state = PlayState.Working(progress)
                    // The notice is only updated when the whole percentage changes.
                    val pct = progress.fraction?.times(PERCENT)?.toInt()
                    if (pct != null && pct != lastPct) {
                        lastPct = pct
                        notifications.update(
                            notice,
                            message = "Downloading game files · $pct%",
                            progress = progress.fraction,
                        )
                    }
                },
                { message -> services.log.add(message) },
            )
            services.log.add("Game started (PID ${process.pid()})")
            state = PlayState.Running
            // A boost's pack may run another Minecraft version than the profile's own: that one is named.
            val started = request.profile.version.copy(minecraft = ready.profile.version.minecraft).label
            notifications.update(
                notice,
                NoticeKind.SUCCESS,
                "Minecraft started ($started)",
            )
            // Records play time for this profile.
            val playSession = services.activity.start(
                profileId = request.profile.id,
                profileName = request.profile.name,
                versionLabel = started,
            )
            // With CLOSE the launcher exits right away, so there is no exit code to check and the
            // result counts as success.
            if (onStart == OnGameStart.CLOSE) {
                onWindowRequest(WindowRequest.EXIT)
                null
            } else {
                // watchGame blocks this thread until the game exits. The session is finished and
                // the counter bumped even when it returns a crash error.
                watchGame(process, onStart).also {
                    services.activity.finish(playSession)
                    // The session has ended, so the library can re-check its row.
                    sessionsChanged++
                }
            }
        } catch (e: Throwable) {
            services.log.add("ERROR: " + e.stackTraceToString())
            // Throwable is caught as well, so an Error still ends in Failed instead of leaving the
            // state at Working.
            FriendlyError.from(e)
        }
        if (failure == null) {
            state = PlayState.Idle
            return
        }
        // This allows at most one automatic retry. The recursive call passes autoRepairUsed =
        // true, and a launch the user started as a repair never retries.
        if (failure.repairable && !autoRepairUsed) {
            services.log.add("${failure.title}. Checking every game file and trying again…")
            notifications.update(
                notice,
                message = "${failure.title}. Checking every game file and trying again…",
            )
            // The retry starts from the original request, so the boost is prepared again and
            // credentials are resolved again. The modsFolder argument is not appended twice.
            attempt(request.copy(repair = true), onStart, parallelism, autoRepairUsed = true, notice, boost)
        } else {
            notifications.update(notice, NoticeKind.ERROR, "${failure.title}: ${failure.message}")
            state = PlayState.Failed(failure)
        }
    }

    /**
     * The play-time mod swap: activates the mods this version uses. Never
     * fatal to a launch: a failure is only logged.
     */
    private fun activateVersionMods(profile: LaunchProfile) {
        // runCatching catches any failure, so a failed mod switch never stops the Fabric API step
        // or the launch.
        runCatching { versionMods(services, Path.of(profile.gameDir)).activate(profile.version) }
            .onSuccess { logModSwitch(services.log, profile, it) }
            .onFailure { services.log.add("Couldn't switch mods for ${profile.version.label}: ${it.message}") }
        // Make sure the Fabric API matching this version is installed.
        runCatching {
            FabricApi.ensure(Path.of(profile.gameDir), profile.version, services.contentInstaller())
        }
            .onSuccess { cached ->
                if (cached != null) services.log.add("Added Fabric API for ${profile.version.label}: ${cached.fileName}")
            }
            .onFailure { services.log.add("Couldn't add Fabric API for ${profile.version.label}: ${it.message}") }
    }

    /**
     * Prepares the profile's game settings before launch: imports missing
     * settings from other installs, restores options Minecraft dropped,
     * applies the performance preset, hides Sodium Extra's FPS overlay while
     * Fireout is active, removes frame-rate caps and sets up skin sharing.
     * Failures are logged, never fatal.
     */
    private fun prepareSettings(request: PlayRequest, boost: OptimisationProfile?) {
        val gameDir = Path.of(request.profile.gameDir)
        try {
            // Without a root for other launchers, only the official Minecraft folder is searched.
            val installs = AppPaths.otherLaunchersRoot?.let {
                InstallDiscovery(it, Path.of(System.getProperty("user.home"))).scan()
            } ?: emptyList()
            // Imports run first, so the restore, the preset and the cap removal below all work on
            // the imported options.
            SettingsImport.importMissing(
                gameDir,
                installs.map { it.gameDir } + AppPaths.officialMinecraftRoot,
            ).forEach { services.log.add("Imported ${it.name} from ${it.from.parent}") }
            val restored = OptionsMemory.restore(gameDir)
            if (restored > 0) {
                services.log.add("Restored $restored setting(s) Minecraft dropped while their mods weren't loaded")
            }
            // A PURE_FPS boost replaces the user's chosen preset for this launch.
            val preset = if (boost == OptimisationProfile.PURE_FPS) "pure_fps" else settings.settings.performancePreset
            if (PresetOptions.applyIfNeeded(gameDir, preset)) {
                services.log.add("Applied the $preset preset to this profile's game options (settings you changed in game are kept)")
            }
            // Fireout counts as playing for a boosted launch or for a version that bundles the
            // client.
            val fireoutPlays = boost != null || request.profile.version.includesAdClient
            if (fireoutPlays && FpsCounter.hideOnce(gameDir)) {
                services.log.add("Turned off Sodium Extra's FPS overlay (Fireout's HUD shows FPS)")
            }
            FrameCaps.removeOnce(gameDir).forEach { services.log.add("Removed the frame-rate cap of $it") }
            prepareSkinSharing(gameDir, request.account)
        } catch (e: Exception) {
            services.log.add("Couldn't prepare game settings: ${e.message}")
        }
    }

    /**
     * Writes the mod's skin-sharing config, refreshed every launch, then syncs
     * the account's skin on a background thread so a sharing problem never
     * blocks the game start.
     */
    private fun prepareSkinSharing(gameDir: Path, account: LocalAccount) {
        // Nothing is written when no URL is set, and any config from an earlier launch stays as it
        // was.
        if (BuildInfo.supabaseUrl.isBlank()) return // no sharing service configured
        val config = gameDir.resolve("config").resolve("adclient").resolve("skin-sync.json")
        Files.createDirectories(config.parent)
        // Overwritten each launch so the mod always sees the current service URL and key.
        Files.writeString(config, SkinShare.modConfig(BuildInfo.supabaseUrl, BuildInfo.supabasePublishableKey))
        // Read here, before the thread starts, so the sync uses the value in place at launch.
        val shareEnabled = settings.settings.shareSkin
        // As a daemon thread it does not keep the JVM alive when the launcher exits, for example
        // with CLOSE.
        thread(name = "skin-share", isDaemon = true) {
            when (val outcome = services.skinShare.sync(account, shareEnabled)) {
                SkinShare.Outcome.Shared -> {
                    services.log.add("Shared ${account.username}'s skin and cape with Fireout players")
                }
                SkinShare.Outcome.Removed -> services.log.add("Stopped sharing ${account.username}'s skin and cape")
                is SkinShare.Outcome.Failed -> services.log.add("Couldn't share the skin: ${outcome.reason}")
                SkinShare.Outcome.Unchanged -> Unit
            }
        }
    }

    /** Makes the selected Fireout build this launch's content before the game starts. */
    private fun prepareBoost(
        boost: OptimisationProfile,
        request: PlayRequest,
    ): PlayRequest? {
        // Only reached with a non-null boost, which comes from optimisation?.activeFor, so
        // optimisation is set here.
        val controller = optimisation!!
        val prepared = controller.prepare(boost) { progress ->
            state = PlayState.Working(boostProgress(boost, progress))
        }
        if (prepared.offline) {
            services.log.add("${boost.displayName}: offline, launching installed ${prepared.version}")
        }
        return request.copy(
            profile = request.profile.copy(
                version = VersionChoice(prepared.minecraft, Loader.FABRIC, prepared.loaderVersion),
                // Point Fabric at the prepared pack's mods folder.
                jvmArgs = request.profile.jvmArgs +
                    "-Dfabric.modsFolder=${prepared.dir.resolve("mods")}",
            ),
            skipChecks = false,
            boosted = true,
        )
    }

    /** Maps the prepared pack into the same visible progress surface as play. */
    private fun boostProgress(
        boost: OptimisationProfile,
        progress: ModpackProgress,
    ): PlayProgress = when (progress.stage) {
        ModpackStage.CHECKING -> PlayProgress(PlayStep.CHECKING, text = "Checking ${boost.displayName}")
        ModpackStage.UPDATES -> PlayProgress(PlayStep.CHECKING, text = "Checking for updates")
        ModpackStage.VERIFYING -> PlayProgress(PlayStep.CHECKING, text = "Verifying files")
        ModpackStage.DOWNLOADING -> PlayProgress(
            PlayStep.DOWNLOADING,
            bytesDone = progress.bytesDone,
            bytesTotal = progress.bytesTotal,
            text = "Downloading ${boost.displayName}",
        )
        ModpackStage.INSTALLING -> PlayProgress(PlayStep.INSTALLING, text = "Installing mods")
    }

    /**
     * Waits for the game and implements the on-start setting; a non-zero exit
     * soon after starting is returned as an error.
     */
    private fun watchGame(
        process: Process,
        onStart: OnGameStart,
    ): FriendlyError? {
        if (onStart == OnGameStart.MINIMIZE) onWindowRequest(WindowRequest.MINIMIZE)
        // Measured after the minimize request, once the process is already running.
        val startedAt = System.currentTimeMillis()
        val exitCode = process.waitFor()
        services.log.add("Game exited with code $exitCode")
        if (onStart == OnGameStart.MINIMIZE) onWindowRequest(WindowRequest.RESTORE)
        // This times the wait from when watching began. Exit 1 after 30 s is a crash. Exit 1 after
        // 90 s, or exit 0 at any time, returns null and the state goes back to Idle.
        val crashed = exitCode != 0 && System.currentTimeMillis() - startedAt < QUICK_CRASH_MS
        return if (crashed) {
            FriendlyError(
                "The game closed unexpectedly",
                "Minecraft stopped while starting, even after re-checking every file. Show details has the game's log.",
                FixAction.RETRY,
                services.log.snapshot(),
                repairable = true,
            )
        } else {
            null
        }
    }

    fun dismissError() {
        // Only a failure is cleared. A launch in progress or a running game is left untouched.
        if (state is PlayState.Failed) state = PlayState.Idle
    }

    private companion object {
        // A non-zero exit within this time counts as a crash while starting.
        const val QUICK_CRASH_MS = 60_000L
        // Scales a progress fraction to a whole percentage for the notice.
        const val PERCENT = 100
    }
}
