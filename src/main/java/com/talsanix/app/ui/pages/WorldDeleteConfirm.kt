package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.worlds.WorldInfo
import androidx.compose.runtime.MutableState

internal class WorldDeleteConfirm(
    private val app: AppController,
    private val world: WorldInfo,
    private val deletingState: MutableState<WorldInfo?>,
) : () -> Unit {
    override fun invoke() {
        // Clears the pending delete before queuing the task that backs up and trashes the world.
        deletingState.value = null
        app.tasks.run("Deleting ${world.name}", task = WorldTrashTask(app, world))
    }
}

/** "Back up, then delete": closes the panel and queues the task that backs up and trashes the world. */
internal fun backUpAndDelete(app: AppController, world: WorldInfo, close: () -> Unit) {
    close()
    app.tasks.run("Deleting ${world.name}", task = WorldTrashTask(app, world))
}
