/*
 * Restores launcher settings from a backup entry into the data root as a progress task. It then
 * reloads settings, theme, instances and accounts so the running app uses the restored files.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.AppPaths
import com.talsanix.app.state.AppController
import com.talsanix.app.state.Progress
import com.talsanix.core.backup.BackupEntry

private class RestoreSettingsTask(
    private val app: AppController,
    private val entry: BackupEntry,
) : (Progress) -> String {
    override fun invoke(progress: Progress): String {
        app.services.backups.restoreConfig(entry, AppPaths.dataRoot, app.services.configFiles)
        // These reloads come after restoreConfig so they read the restored files, not the old
        // ones.
        app.settings.reload()
        app.applyTheme() // the restored theme's palette
        app.instances.refresh()
        app.accounts.refresh()
        return "Settings restored. Your previous settings were backed up first."
    }
}
