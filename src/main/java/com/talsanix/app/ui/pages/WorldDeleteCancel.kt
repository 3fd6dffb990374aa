/*
 * Cancels the delete prompt by clearing the shared state that holds the pending world.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.worlds.WorldInfo

internal class WorldDeleteCancel(private val deletingState: MutableState<WorldInfo?>) : () -> Unit {
    override fun invoke() { deletingState.value = null }
}
