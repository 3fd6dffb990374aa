/*
 * Maps each backup entry to its id, returned as Any.
 */
package com.talsanix.app.ui.pages

import com.talsanix.core.backup.BackupEntry

internal object BackupIdSelector : (BackupEntry) -> Any {
    override fun invoke(entry: BackupEntry): Any {
        return entry.id
    }
}
