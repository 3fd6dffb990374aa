/*
 * Wraps another settings repository and never fails a read. Any error from the stored settings
 * yields the defaults instead, while saves pass straight through.
 */
package com.talsanix.core.service

import com.talsanix.core.model.LauncherSettings

/** The launcher settings, falling back to [defaults] while the stored ones are missing or unreadable. */
class SettingsService(
    private val repo: SettingsRepository,
    private val defaults: LauncherSettings,
) : SettingsRepository {
    /**
     * The defaults are returned but not saved, so the next read tries the repository again.
     */
    override fun get(): LauncherSettings = runCatching { repo.get() }.getOrDefault(defaults)

    override fun save(settings: LauncherSettings) = repo.save(settings)
}
