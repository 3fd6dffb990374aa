/*
 * Two ways to read the backup list from app.services.backups.history(): a suspend function object
 * and a plain function that makes the same call.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.backup.BackupEntry
import kotlinx.coroutines.CoroutineScope

internal class BackupHistoryLoader(private val app: AppController) : suspend (CoroutineScope) -> List<BackupEntry> {
    /**
     * The scope argument is ignored, and history() runs directly in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope): List<BackupEntry> = app.services.backups.history()
}

/** Every backup, newest first (blocking). */
internal fun backupHistory(app: AppController): List<BackupEntry> = app.services.backups.history()
