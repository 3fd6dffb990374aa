/*
 * Clears the pending delete confirmation by setting the shared state back to null, which closes
 * the question.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.backup.BackupEntry

private class CloseConfirmDialog(private val confirmDelete: MutableState<BackupEntry?>) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = null
    }
}
