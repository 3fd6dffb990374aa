package com.talsanix.core.model

import kotlinx.serialization.Serializable

/** The look of the launcher, nested in [LauncherSettings.appearance]. */
@Serializable
data class AppearanceSettings(
    /** Lower-case theme id: overworld, nether or end. */
    val theme: String = "overworld",
    /** A scene id; "custom" and "screenshot" show [customBackgroundPath]. */
    val scene: String = "sakura-lagoon",
    val photoScenesApplied: Boolean = false,
    val reduceMotion: Boolean = false,
    val sidebarCollapsed: Boolean = false,
    val customBackgroundPath: String? = null,
    val animatedBackground: Boolean = true,
    /** 0..1. */
    val backgroundBrightness: Float = 0.5f,
    val boostCollapsed: Boolean = false,
    val systemNotifications: Boolean = true,
    val showLabels: Boolean = true,
)
