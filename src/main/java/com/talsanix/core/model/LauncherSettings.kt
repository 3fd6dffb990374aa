/*
 * Holds every launcher preference as one serializable record. Each field has a default, so a
 * settings file that lacks some keys still decodes.
 */
package com.talsanix.core.model

import kotlinx.serialization.Serializable
import java.nio.file.Path

/** All of launcher-settings.json. */
@Serializable
data class LauncherSettings(
    val defaultProfileId: String? = null,
    val firstRunComplete: Boolean = false,
    val onGameStart: OnGameStart = OnGameStart.KEEP_OPEN,
    val checkForLauncherUpdates: Boolean = true,
    val manifestUrlOverride: String = "",
    val showSnapshots: Boolean = false,
    /** low_spec, balanced, low_latency or high_quality. */
    val performancePreset: String = "balanced",
    val appearance: AppearanceSettings = AppearanceSettings(),
    val maxConcurrentDownloads: Int = 8,
    val versionOverride: VersionChoice? = null,
    /** Slug of the chosen BOOST FPS profile. */
    val optimisationProfile: String? = null,
    val optimisationIntroDone: Boolean = false,
    val shareSkin: Boolean = true,
    val downloadsDir: String = "",
) {
    companion object {
        /**
         * The downloads folder is stored as a string so the record stays serializable, and every
         * other field keeps its declared default.
         */
        fun default(downloadsDir: Path): LauncherSettings = LauncherSettings(downloadsDir = downloadsDir.toString())
    }
}
