/*
 * After a delete, clears the delete prompt, stores the message from trashMessage and reloads.
 * deleteWorld below follows the same order through callbacks instead of state objects.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.worlds.WorldInfo

internal class WorldTrashedAction(
    private val world: WorldInfo,
    private val reload: () -> Unit,
    private val deletingState: MutableState<WorldInfo?>,
    private val messageState: MutableState<Pair<String, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        deletingState.value = null
        messageState.value = trashMessage(world.folder, world.name)
        reload()
    }
}

/** "Delete": closes the panel, moves the folder to the trash, reports the outcome and reloads. */
internal fun deleteWorld(
    world: WorldInfo,
    reload: () -> Unit,
    close: () -> Unit,
    notice: (Pair<String, Boolean>) -> Unit,
) {
    // The panel closes before trashMessage runs, and reload comes last, after the message is
    // reported.
    close()
    notice(trashMessage(world.folder, world.name))
    reload()
}
