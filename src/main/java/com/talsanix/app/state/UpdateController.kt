/*
 * Runs the app's self-update as a state machine held in Compose state. check() asks the updater on
 * a daemon thread, and when a newer manifest comes back it goes straight on to download().
 * download() reports progress and ends in Ready or Failed. install() acts only from Ready, handing
 * the staged update and this process's pid to the installer. retry() reuses the UpdateCheck kept
 * in Failed to resume a download, and otherwise checks again manually. The volatile cancel flag is
 * set by the caller and polled by the download thread.
 */
package com.talsanix.app.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsanix.app.AppPaths
import com.talsanix.app.AppServices
import com.talsanix.app.BuildInfo
import com.talsanix.core.platform.HostPlatform
import com.talsanix.core.service.UpdateCheck
import com.talsanix.core.update.ReleaseManifests
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread

/** Drives the app's own update — check, download, and handing over to the installer. */
class UpdateController(
    private val services: AppServices,
    private val settings: SettingsController,
    private val notifications: NotificationCenter,
) {
    /**
     * Written from the worker threads as well as the caller, so observers recompose whenever a
     * background step moves the flow on.
     */
    var state: UpdateState by mutableStateOf(UpdateState.Idle)
        private set

    /** True when the last check reported the pending update as required. */
    var required: Boolean by mutableStateOf(false)
        private set

    val currentVersion: String = "0.1.4"
    private val manifestUrl: String = ReleaseManifests.manifestUrlFor(BuildInfo.updateMetadataUrl)

    /** True on macOS, where the new version is dragged to Applications by hand. */
    val handsOffToFinder: Boolean = HostPlatform.current.isMac

    private var lastCheck = 0L
    private var notifiedVersion: String? = null
    @Volatile private var cancel = false

    /**
     * Both the manifest URL and the public key must be non-blank; otherwise check() returns at
     * once and nothing else starts.
     */
    val configured: Boolean
        get() = manifestUrl.isNotBlank() && BuildInfo.launcherUpdatePublicKeyBase64.isNotBlank()

    fun installHint(): String =
        if (handsOffToFinder) "Quit Fireout and drag the new version to Applications."
        else "Restart to install it."

    /** Checks for an update. Automatic checks are rate-limited to once per six hours. */
    fun check(manual: Boolean = false) {
        if (!configured) return
        // A check or download already in flight makes further calls no-ops, manual ones included.
        if (state is UpdateState.Checking || state is UpdateState.Downloading) return
        if (!manual) {
            if (!settings.settings.checkForLauncherUpdates) return
            // lastCheck starts at 0, so the first automatic check always runs. If the last check
            // was two hours ago, 7,200,000 < 21,600,000, so the call returns.
            if (System.currentTimeMillis() - lastCheck < CHECK_INTERVAL_MS) return
        }
        // Manual checks also set the timestamp, so they push the next automatic check six hours
        // out.
        lastCheck = System.currentTimeMillis()
        // Captured so that a failed check can put back an existing Ready state instead of hiding a
        // downloaded update.
        val previous = state
        state = UpdateState.Checking
        thread(name = "update-check", isDaemon = true) {
            runCatching {
                services.updater.check(
                    manifestUrl, BuildInfo.launcherUpdatePublicKeyBase64,
                    CHANNEL, currentVersion,
                )
            }.onSuccess { result ->
                required = result.required
                if (!result.newer) {
                    state = UpdateState.UpToDate
                    // Passes null here, whereas after a successful download cleanStaging receives
                    // the staged version.
                    services.updater.cleanStaging(null)
                    if (manual) notifications.post(
                        NoticeKind.SUCCESS, "Fireout Client is up to date",
                        "You have version $currentVersion.",
                    )
                } else {
                    val manifest = result.manifest
                    services.log.add(
                        "Update ${manifest.version} available " +
                            "(mandatory: ${manifest.mandatory}, required: ${result.required})",
                    )
                    // No notice is posted at this point; the user hears about the update only once
                    // download() succeeds.
                    download(result)
                }
            }.onFailure { e ->
                services.log.add("Update check failed: ${e.message}")
                // Keep a previous good state; only notify when asked.
                state = if (previous is UpdateState.Ready) previous
                else UpdateState.Failed("Couldn't check for updates: ${e.message}")
                // Automatic checks fail silently, with only a log line; only manual checks show an
                // error notice.
                if (manual) notifications.post(
                    NoticeKind.ERROR, "Couldn't check for updates",
                    e.message ?: "No connection to the update server.",
                )
            }
        }
    }

    /** Downloads and verifies a checked update in the background. */
    fun download(check: UpdateCheck) {
        // Clears any earlier cancellation so that a retry is not stopped straight away.
        cancel = false
        // The starting total comes from totalBytes(manifest), and the updater's progress callback
        // may replace it.
        state = UpdateState.Downloading(check, 0, services.updater.totalBytes(check.manifest))
        thread(name = "update-download", isDaemon = true) {
            runCatching {
                // Each progress callback publishes a new Downloading value. The cancel lambda lets
                // the updater read the volatile flag while it works.
                services.updater.download(
                    check.manifest,
                    { done, total -> state = UpdateState.Downloading(check, done, total) },
                    { cancel },
                )
            }.onSuccess { staged ->
                services.updater.cleanStaging(staged.version)
                state = UpdateState.Ready(check, staged)
                // Announces each staged version once, so downloading the same version again after
                // a retry stays silent.
                if (notifiedVersion != staged.version) {
                    notifiedVersion = staged.version
                    notifications.post(
                        NoticeKind.INFO,
                        if (check.required || check.manifest.mandatory) "Required update ready"
                        else "Update ready",
                        "Fireout Client ${staged.version} is downloaded and verified. ${installHint()}",
                    )
                }
            }.onFailure { e ->
                services.log.add("Update download stopped: ${e.message}")
                // Keeps the check so that retry() resumes the download. The message depends on
                // whether the stop came from cancelDownload().
                state = UpdateState.Failed(
                    if (cancel) "Download cancelled. Finished parts are kept."
                    else e.message ?: "The update couldn't be downloaded.",
                    check,
                )
            }
        }
    }

    /**
     * Only sets the flag; the state changes once the updater notices it and the download fails.
     */
    fun cancelDownload() { cancel = true }

    /** Retries after a failure — resumes a partial download, or re-checks. */
    fun retry() {
        // Failed with a check resumes the download. Failed without a check, or any other state,
        // starts a manual check.
        val withCheck = (state as? UpdateState.Failed)?.check
        if (withCheck != null) download(withCheck) else check(manual = true)
    }

    /**
     * Hands the staged update to the installer.
     * Returns true when the installer was started.
     */
    fun install(): Boolean {
        // Returns false without side effects unless an update is staged.
        val ready = state as? UpdateState.Ready ?: return false
        return runCatching {
            // Gives each attempt its own log file per version and second.
            val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
            val log = AppPaths.logsDir.resolve("update-${ready.staged.version}-$stamp.log")
            services.updater.startInstall(ready.staged, ProcessHandle.current().pid(), log)
            services.log.add("Handing over the ${ready.staged.version} update; log: $log")
            true
        }.getOrElse { e ->
            services.log.add("Couldn't start the update: ${e.message}")
            // Keeps ready.check, so retry() downloads again instead of trying the install
            // directly.
            state = UpdateState.Failed("Couldn't start the update: ${e.message}", ready.check)
            false
        }
    }

    private companion object {
        const val CHANNEL = "stable"
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms, that is six hours.
         */
        const val CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L
    }
}
