/*
 * Maps settings to a copy whose concurrent-download limit is the count given at construction.
 */
package com.talsanix.app.ui.pages

import com.talsanix.core.model.LauncherSettings

internal class DownloadsLimit(private val count: Int) : (LauncherSettings) -> LauncherSettings {
    override fun invoke(settings: LauncherSettings): LauncherSettings =
        settings.copy(maxConcurrentDownloads = count)
}
