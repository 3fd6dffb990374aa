/*
 * Click handler that queues a WorldBackupTask on app.tasks, labelled with the world's name.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.worlds.WorldInfo

internal class WorldBackupAction(private val app: AppController, private val world: WorldInfo) : () -> Unit {
    override fun invoke() {
        app.tasks.run("Backing up ${world.name}", task = WorldBackupTask(app, world))
    }
}
