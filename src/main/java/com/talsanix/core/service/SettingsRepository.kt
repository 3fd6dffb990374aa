/*
 * Reads and writes the whole settings object at once.
 */
package com.talsanix.core.service

import com.talsanix.core.model.LauncherSettings

/** Where the launcher settings live. */
interface SettingsRepository {
    fun get(): LauncherSettings
    fun save(settings: LauncherSettings)
}
