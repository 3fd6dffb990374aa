/*
 * Opens the delete confirmation for one backup by storing that entry in shared state, which
 * CloseConfirmDialog later clears.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.backup.BackupEntry

private class ShowDeleteConfirm(
    private val entry: BackupEntry,
    private val confirmDelete: MutableState<BackupEntry?>,
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = entry
    }
}
