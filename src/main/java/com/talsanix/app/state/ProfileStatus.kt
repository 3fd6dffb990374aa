package com.talsanix.app.state

/** Per-profile download / readiness. */
sealed interface ProfileStatus {
    /**
     * Status not yet known; carries no size or version.
     */
    data object Checking : ProfileStatus
    /** Not downloaded yet; [sizeBytes] is the download size when known. */
    data class NotDownloaded(val sizeBytes: Long?) : ProfileStatus
    /** Downloaded and installed at [version]. */
    data class Installed(val version: String) : ProfileStatus
    /** Installed, but a newer version exists. */
    data class UpdateAvailable(val installed: String, val latest: String) : ProfileStatus
    /** Present but needs to be repaired. */
    data class NeedsRepair(val version: String) : ProfileStatus
    /**
     * Carries no data, unlike NotDownloaded, so neither size nor version is available.
     */
    data object Unavailable : ProfileStatus
}
