/*
 * Task body that makes a backup of the world and then moves its folder to the trash, returning a
 * success message.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.Progress
import com.talsanix.core.worlds.WorldInfo

internal class WorldTrashTask(private val app: AppController, private val world: WorldInfo) : (Progress) -> String {
    override fun invoke(progress: Progress): String {
        // Safety first: a pre-delete copy.
        app.services.backups.backupWorld(world.folder, world.name)
        // A false result makes check throw IllegalStateException with this text; if backupWorld
        // throws first, no move is tried.
        check(moveToTrash(world.folder)) {
            "${world.name} couldn't be moved to the $TRASH_NAME. " +
                "The backup was kept; delete the folder yourself if you want."
        }
        return "${world.name} backed up and moved to the $TRASH_NAME"
    }
}
