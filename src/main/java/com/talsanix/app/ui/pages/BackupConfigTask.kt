package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.Progress

/**
 * Saves the config files as a backup; the Progress argument goes unused.
 */
private class BackupConfigTask(private val app: AppController) : (Progress) -> String {
    override fun invoke(p1: Progress): String {
        app.services.backups.backupConfig(app.services.configFiles)
        return "Profiles, settings and accounts saved"
    }
}
