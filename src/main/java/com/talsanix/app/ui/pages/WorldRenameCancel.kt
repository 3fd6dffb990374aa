/*
 * Ends renaming by clearing the shared state that holds the world being renamed.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.worlds.WorldInfo

internal class WorldRenameCancel(private val renamingState: MutableState<WorldInfo?>) : () -> Unit {
    override fun invoke() { renamingState.value = null }
}
