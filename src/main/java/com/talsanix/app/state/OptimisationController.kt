package com.talsanix.app.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsanix.app.AppServices
import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.modpacks.InstalledModpack
import com.talsanix.core.modpacks.ModpackInstaller
import com.talsanix.core.modpacks.ModpackProgress
import com.talsanix.core.modpacks.OptimisationProfile
import com.talsanix.core.modpacks.PreparedProfile
import com.talsanix.core.modpacks.ProfileRelease
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Drives the optimisation modpacks page. Install state is on disk
 * via [ModpackInstaller]; the newest manifest hashes come from the
 * published releases.
 */
class OptimisationController(
    private val services: AppServices,
    private val settings: SettingsController,
) {
    /**
     * SupervisorJob keeps one failed lookup from cancelling the scope, so later refreshes can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val installer = services.modpackInstaller

    /** Newest published release per profile; empty offline. */
    private var releases by mutableStateOf<Map<OptimisationProfile, ProfileRelease>>(emptyMap())

    /** True once the repository lookup has been attempted. */
    private var lookedUp by mutableStateOf(false)

    private var installed by mutableStateOf<Map<OptimisationProfile, InstalledModpack?>>(emptyMap())

    /**
     * A profile missing here does not count as damaged; only an explicit false leads to
     * NeedsRepair.
     */
    private var intact by mutableStateOf<Map<OptimisationProfile, Boolean>>(emptyMap())

    /** True when modpack releases are configured. */
    val available: Boolean get() = services.modpackReleases.configured

    /** The player's selected profile setting, if it is still known. */
    val selected: OptimisationProfile?
        get() = OptimisationProfile.ofSlug(settings.settings.optimisationProfile)

    /**
     * The profile a launch actually composes: only when the launch
     * profile's version includes AdClient.
     */
    fun activeFor(profile: LaunchProfile?): OptimisationProfile? {
        val choice = selected ?: return null
        if (!available) return null
        return choice.takeIf { profile?.version?.includesAdClient == true }
    }

    /** True when the one-time intro should be shown. */
    val introVisible: Boolean get() = available && !settings.settings.optimisationIntroDone

    /**
     * Choosing a profile, or clearing it with null, also marks the intro as done.
     */
    fun select(profile: OptimisationProfile?) =
        settings.update { copy(optimisationProfile = profile?.slug, optimisationIntroDone = true) }

    fun dismissIntro() = settings.update { copy(optimisationIntroDone = true) }

    /** Reads the local state, then asks the repository. */
    fun refresh() {
        // Local state is read first and regardless of availability, so installed packs still show
        // without configured releases.
        readLocal()
        if (!available) return
        scope.launch {
            val found =
                runCatching {
                    // A failure for any one profile discards the whole map and falls back to
                    // offline, so releases is never partly filled.
                    OptimisationProfile.entries.associateWith(services.modpackReleases::active)
                }
                    .getOrElse {
                        markOffline()
                        return@launch
                    }
            releases = found
            lookedUp = true
        }
    }

    private fun markOffline() {
        // Installed-but-offline still works; only updates are unknown.
        releases = emptyMap()
        lookedUp = true
    }

    /** What the UI should show for a profile right now. */
    fun status(profile: OptimisationProfile): ProfileStatus {
        val local = installed[profile]
        val release = releases[profile]
        return when {
            // Order matters: a damaged install asks for repair before any update check, and with
            // no known release an install shows as Installed.
            local != null && intact[profile] == false ->
                ProfileStatus.NeedsRepair(local.version)
            local != null && release != null && release.sha256 != local.manifestSha256 ->
                ProfileStatus.UpdateAvailable(local.version, release.version)
            local != null -> ProfileStatus.Installed(local.version)
            // Checking lasts only until the first lookup ends; after that a missing release means
            // Unavailable.
            lookedUp -> {
                if (release != null) ProfileStatus.NotDownloaded(release.fileSize) else ProfileStatus.Unavailable
            }
            else -> ProfileStatus.Checking
        }
    }

    /** Prepares the profile through the installer, then re-reads local state. */
    fun prepare(
        profile: OptimisationProfile,
        onProgress: (ModpackProgress) -> Unit,
    ): PreparedProfile {
        // The finally re-reads even when the installer throws, so a half-finished prepare still
        // shows.
        try {
            return installer.prepare(profile, onProgress)
        } finally {
            // Re-read so the page reflects what actually happened.
            readLocal()
        }
    }

    private fun readLocal() {
        installed = OptimisationProfile.entries.associateWith(installer::installed)
        intact = OptimisationProfile.entries.associateWith(installer::looksIntact)
    }
}
