/*
 * Asks the user for a .zip world file and queues a WorldPickImportTask to import it.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.worlds.WorldService

internal class WorldImportPicker(
    private val app: AppController,
    private val service: WorldService,
) : () -> Unit {
    override fun invoke() {
        // A cancelled pick gives null and returns here without queuing anything.
        val file = pickFile("Choose a world (.zip)", "*.zip") ?: return
        app.tasks.run("Importing ${file.fileName}", task = WorldPickImportTask(service, file))
    }
}
