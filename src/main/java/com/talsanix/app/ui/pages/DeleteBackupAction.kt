package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.app.state.AppController
import com.talsanix.core.backup.BackupEntry

private class DeleteBackupAction(
    private val app: AppController,
    private val entry: BackupEntry,
    private val confirmDelete: MutableState<BackupEntry?>,
    private val refresh: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        app.services.backups.delete(entry.id)
        // Clearing the target closes the dialog; bumping refresh makes anything reading it reload
        // entries.
        confirmDelete.value = null
        refresh.value++
    }
}
