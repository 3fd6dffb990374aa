/*
 * Runs a world restore through app.tasks.run, labelled with the entry's label. The block restores
 * into saves, calls reload, and yields a message naming the created file.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.backup.BackupEntry
import java.nio.file.Path

internal class RunRestoreWorld(
    private val app: AppController,
    private val entry: BackupEntry,
    private val saves: Path,
    private val reload: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        app.tasks.run("Restoring ${entry.label}") {
            val created = app.services.backups.restoreWorld(entry, saves)
            reload()
            "Restored as ${created.fileName}"
        }
    }
}
