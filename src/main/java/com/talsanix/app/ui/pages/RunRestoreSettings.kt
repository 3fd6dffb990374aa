/*
 * Hands the settings restore to app.tasks.run under a fixed label. The block restores config files
 * into the data root, reloads settings, reapplies the theme, refreshes instances and accounts, and
 * returns the message to show.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.AppPaths
import com.talsanix.app.state.AppController
import com.talsanix.core.backup.BackupEntry

internal class RunRestoreSettings(
    private val app: AppController,
    private val entry: BackupEntry,
) : () -> Unit {
    override fun invoke() {
        app.tasks.run("Restoring launcher settings") {
            app.services.backups.restoreConfig(entry, AppPaths.dataRoot, app.services.configFiles)
            app.settings.reload()
            app.applyTheme() // the restored theme's palette
            app.instances.refresh()
            app.accounts.refresh()
            "Settings restored. Your previous settings were backed up first."
        }
    }
}
