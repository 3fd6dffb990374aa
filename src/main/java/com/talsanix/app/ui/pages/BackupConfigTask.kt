/*
 * Saves the launcher's config files through the backups service as a task that ignores its
 * progress callback and returns the message shown to the user.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.Progress

internal class BackupConfigTask(private val app: AppController) : (Progress) -> String {
    override fun invoke(progress: Progress): String {
        app.services.backups.backupConfig(app.services.configFiles)
        return "Profiles, settings and accounts saved"
    }
}

/** The Backups tab's "Back up launcher settings" task. */
internal fun backupSettings(app: AppController): String = BackupConfigTask(app)(Progress { _, _ -> })
