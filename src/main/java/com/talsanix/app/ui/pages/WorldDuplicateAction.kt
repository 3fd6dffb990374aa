/*
 * Click handler that queues a WorldDuplicateTask for this world on app.tasks, passing along the
 * WorldService it was given and labelling the task with the world name.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.worlds.WorldInfo
import com.talsanix.core.worlds.WorldService

internal class WorldDuplicateAction(
    private val app: AppController,
    private val world: WorldInfo,
    private val service: WorldService,
) : () -> Unit {
    override fun invoke() {
        app.tasks.run("Duplicating ${world.name}", task = WorldDuplicateTask(service, world))
    }
}
