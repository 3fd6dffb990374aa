/*
 * Restores a world backup into the given saves folder, then runs the caller's reload callback and
 * reports the file name of the path restoreWorld returned.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.Progress
import com.talsanix.core.backup.BackupEntry
import java.nio.file.Path

private class RestoreWorldTask(
    private val app: AppController,
    private val entry: BackupEntry,
    private val saves: Path,
    private val reload: () -> Unit,
) : (Progress) -> String {
    override fun invoke(progress: Progress): String {
        val created = app.services.backups.restoreWorld(entry, saves)
        reload()
        return "Restored as ${created.fileName}"
    }
}
