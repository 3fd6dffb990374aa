package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.worlds.WorldInfo

internal class WorldRenameAction(
    private val world: WorldInfo,
    private val renamingState: MutableState<WorldInfo?>,
) : () -> Unit {
    /**
     * Marks this world as the rename target; WorldRenameSave or WorldRenameCancel clears it.
     */
    override fun invoke() { renamingState.value = world }
}
