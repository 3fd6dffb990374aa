/*
 * Deletes a backup by id, then clears the pending confirmation and bumps a refresh counter so the
 * history is reread. The class writes Compose state directly, while deleteBackup takes the same
 * steps as callbacks.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.app.state.AppController
import com.talsanix.core.backup.BackupEntry

internal class DeleteBackupAction(
    private val app: AppController,
    private val entry: BackupEntry,
    private val confirmDelete: MutableState<BackupEntry?>,
    private val refresh: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        app.services.backups.delete(entry.id)
        confirmDelete.value = null
        // Only the change of value matters here: any new number tells readers of refresh to
        // reload.
        refresh.value++
    }
}

/** The confirmed "Delete backup": removes it, closes the question and rereads the history. */
internal fun deleteBackup(app: AppController, entry: BackupEntry, close: () -> Unit, bump: () -> Unit) {
    app.services.backups.delete(entry.id)
    close()
    bump()
}
