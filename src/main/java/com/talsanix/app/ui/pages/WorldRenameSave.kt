/*
 * Renames a world folder through WorldService and reports the outcome as a message with an error
 * flag. It then clears the rename and reloads the list. WorldRenameSave keeps the name, message
 * and rename target in state holders and is invoked as a callback. renameWorld does the same work
 * with plain values and callbacks.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import com.talsanix.core.worlds.WorldInfo
import com.talsanix.core.worlds.WorldService

internal class WorldRenameSave(
    private val scope: RowScope,
    private val reload: () -> Unit,
    private val service: WorldService,
    private val world: WorldInfo,
    private val nameState: MutableState<String>,
    private val messageState: MutableState<Pair<String, Boolean>?>,
    private val renamingState: MutableState<WorldInfo?>,
) : () -> Unit {
    override fun invoke() {
        scope.run {
            // Any failure thrown by rename is caught here and shown as a message instead of
            // propagating.
            val result = runCatching { service.rename(world.folder, nameState.value) }
            // True marks an error; an exception with no message falls back to a generic text.
            messageState.value =
                result.exceptionOrNull()?.let { (it.message ?: "Couldn't rename") to true }
                    ?: ("Renamed to ${nameState.value}" to false)
            // The rename target is cleared and reload runs whether or not the rename succeeded.
            renamingState.value = null
            // Example: a successful rename to "New World" sets the message to ("Renamed to New
            // World", false) before the reload.
            reload()
        }
    }
}

/** The rename panel's Save: sets the world's name, reports the outcome, closes the panel and reloads. */
internal fun renameWorld(
    service: WorldService,
    world: WorldInfo,
    name: String,
    reload: () -> Unit,
    close: () -> Unit,
    notice: (Pair<String, Boolean>) -> Unit,
) {
    val result = runCatching { service.rename(world.folder, name) }
    // Unlike WorldRenameSave, the success text here trims the name, so "  Base " gives "Renamed to
    // Base". The rename itself still receives the untrimmed name.
    notice(result.exceptionOrNull()?.let { (it.message ?: "Couldn't rename") to true } ?: ("Renamed to ${name.trim()}" to false))
    // close is called before reload, after both a success and a failure.
    close()
    reload()
}
