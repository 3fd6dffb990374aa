/*
 * Task body for app.tasks that backs up the world's folder and reports the new backup's size
 * through formatBytes; Progress goes unused.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.Progress
import com.talsanix.core.worlds.WorldInfo

internal class WorldBackupTask(private val app: AppController, private val world: WorldInfo) : (Progress) -> String {
    override fun invoke(progress: Progress): String =
        "Backup saved (${formatBytes(app.services.backups.backupWorld(world.folder, world.name).sizeBytes)})"
}
