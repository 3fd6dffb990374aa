package com.talsanix.app.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsanix.app.AppPaths
import com.talsanix.app.AppServices
import com.talsanix.app.BuildInfo
import com.talsanix.app.ui.pages.desktopOpener
import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.model.LauncherSettings
import com.talsanix.core.model.OnGameStart
import com.talsanix.core.model.Resolution
import com.talsanix.core.skin.ClientLaunchRequest
import com.talsanix.core.skin.ClientRequests
import com.talsanix.core.system.MemoryOption
import com.talsanix.core.system.SystemInfo
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.nio.file.Files
import java.nio.file.Path

/**
 * Settings & advanced-options actions shared by the Settings screen and the first-run wizard:
 * launcher behavior, performance preset, the Advanced tab's launch options (memory, resolution,
 * Java path, extra JVM args), and diagnostics.
 */
class SettingsController(private val services: AppServices) {

    var settings by mutableStateOf(services.settingsService.get())
        private set

    /** The profile backing Advanced; see [refreshProfile]. */
    var profile by mutableStateOf<LaunchProfile?>(null)
        private set

    /** Physical RAM + the setting's cap, read once. */
    val totalMemoryMb: Long? = SystemInfo.totalMemoryMb()
    val maxMemoryMb: Int = SystemInfo.safeMaxMemoryMb(totalMemoryMb)

    /** The Memory dropdown's presets, already filtered to the machine's RAM. */
    val memoryOptions: List<MemoryOption> = SystemInfo.memoryOptions(totalMemoryMb)

    init {
        refreshProfile()
    }

    /** Re-reads the settings from disk and re-picks the profile. */
    fun reload() {
        settings = services.settingsService.get()
        refreshProfile()
    }

    /**
     * Pick Advanced's target profile: the default one, else the first that exists, else null.
     */
    fun refreshProfile() {
        val profiles = services.profileService.state().profiles
        // Falls back to the first profile when the default id matches none, and gives null when
        // the list is empty.
        profile = profiles.firstOrNull { it.id == settings.defaultProfileId } ?: profiles.firstOrNull()
    }

    fun update(transform: LauncherSettings.() -> LauncherSettings) {
        services.settingsService.save(settings.transform())
        // Reads the settings back after saving, so the state holds what the service returned
        // rather than the unsaved transform result.
        settings = services.settingsService.get()
    }

    // ---- Launcher settings ----

    fun setOnGameStart(value: OnGameStart) = update { copy(onGameStart = value) }
    fun setCheckForUpdates(value: Boolean) = update { copy(checkForLauncherUpdates = value) }
    fun setManifestOverride(value: String) = update { copy(manifestUrlOverride = value.trim()) }
    fun setShowSnapshots(value: Boolean) = update { copy(showSnapshots = value) }
    fun setPerformancePreset(preset: String) {
        update { copy(performancePreset = preset) }
        // Also reflect it into the game's client request file so behavior changes apply on the next launch.
        profile?.let { ClientRequests.write(Path.of(it.gameDir), ClientLaunchRequest(performancePreset = preset)) }
        services.log.add("Performance preset set to $preset (applied next time the game starts)")
    }

    // ---- Advanced tab: edits the active profile (null-safe — nothing is saved while there isn't one) ----

    /**
     * Sets the `-Xmx` ceiling. Min is always 3 GB, max never above [maxMemoryMb]; re-coerced here so a value
     * can never be entered that the UI didn't offer.
     */
    fun setMemory(megabytes: Int) = updateProfile {
        // Values are clamped to 3072..maxMemoryMb, so 16000 with a cap of 8192 becomes 8192, and
        // 2048 becomes 3072. coerceIn throws if maxMemoryMb is below 3072.
        val max = megabytes.coerceIn(3072, this@SettingsController.maxMemoryMb)
        copy(minMemoryMb = 3072, maxMemoryMb = max)
    }

    fun setResolution(width: Int, height: Int) = updateProfile { copy(resolution = Resolution(width, height)) }

    /**
     * A blank or whitespace-only path is stored as null.
     */
    fun setJavaPath(path: String) = updateProfile { copy(javaPath = path.trim().ifBlank { null }) }

    fun setJvmArgs(text: String) = updateProfile {
        // Splits only on spaces and newlines, and drops empty pieces, so "-Xss2m  -Da=1\n" gives
        // ["-Xss2m", "-Da=1"]. Tabs are not separators.
        copy(jvmArgs = text.split(' ', '\n').map { it.trim() }.filter { it.isNotEmpty() })
    }

    private fun updateProfile(transform: LaunchProfile.() -> LaunchProfile) {
        // With no profile, the edit is dropped without saving.
        val current = profile ?: return
        val next = current.transform()
        services.profileService.update(next)
        // Keeps the computed value instead of re-reading it from the profile service.
        profile = next
    }

    /**
     * The first-run wizard's handoff: reuses the first existing profile or creates the default one,
     * makes it the default, marks the first run as done, applies the chosen memory and writes the
     * client request file.
     */
    fun completeFirstRun(accountId: String, memoryMb: Int) {
        // Reuse an existing profile rather than stacking a duplicate.
        val existing = services.profileService.state().profiles.firstOrNull()
        // An existing profile is kept as is, so accountId and the other arguments here only apply
        // when no profile exists yet.
        val created = existing ?: services.profileService.createDefault(
            accountId = accountId,
            profileName = "Fireout Client",
            gameDir = AppPaths.defaultInstance.toString(),
            adClientVersion = "adclient-0.1.4",
        )
        // The default id is saved before refreshProfile so the refresh selects this profile.
        // Without the refresh, profile could still be null and the following setMemory would
        // silently save nothing.
        update { copy(defaultProfileId = created.id, firstRunComplete = true) }
        refreshProfile()
        setMemory(memoryMb)                // also persists into the (possibly pre-existing) new profile
        ClientRequests.write(Path.of(created.gameDir), ClientLaunchRequest(performancePreset = settings.performancePreset))
    }

    // ---- Actions ----

    /** See [open]. Does nothing and returns null while there is no profile. */
    fun openGameFolder() =
        profile?.let { open(Path.of(it.gameDir)) }

    fun openLogsFolder() = open(AppPaths.logsDir)

    /** Best-effort open of `path` in the OS file manager; a missing `Desktop` integration is reported, not thrown. */
    private fun open(path: Path) {
        // Creates the folder first so one that doesn't exist yet can still be opened. A failure
        // here is thrown, because only the open call is caught.
        Files.createDirectories(path)
        try {
            Desktop.getDesktop().open(path.toFile())
        } catch (e: Throwable) {
            // Where Java's desktop can't open it (Linux desktops without GNOME's libraries), the
            // desktop's opener gets it.
            desktopOpener(path.toString()).onFailure { services.log.add("Couldn't open $path: ${e.message}") }
        }
    }

    /** Copies a paste-ready diagnostics summary + recent log tail to the clipboard. */
    fun copyDiagnostics() {
        val report = buildString {
            appendLine("Fireout Client 0.1.4 (Minecraft 1.21.11)")
            appendLine("Build: ${if (BuildInfo.isDevBuild) "developer (unsigned manifests allowed locally)" else "release"}")
            appendLine("System: ${System.getProperty("os.name")} ${System.getProperty("os.version")} ${System.getProperty("os.arch")}")
            appendLine("RAM: ${totalMemoryMb ?: "?"} MB, game memory: ${profile?.maxMemoryMb ?: "?"} MB")
            appendLine("Free disk: ${SystemInfo.freeDiskMb(AppPaths.launcherRoot) ?: "?"} MB")
            appendLine("Manifest: ${services.manifestLocation()}")
            appendLine()
            // Only the last DIAGNOSTIC_LOG_LINES log lines are included, joined with the platform
            // line separator.
            append(services.log.snapshot().lines().takeLast(DIAGNOSTIC_LOG_LINES).joinToString(System.lineSeparator()))
        }
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(report), null)
    }

    private companion object {
        const val DIAGNOSTIC_LOG_LINES = 200
    }
}
