/*
 * Callable that clears the shared MutableState holding the selected ProjectHit by setting it to
 * null.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.modrinth.ProjectHit

/** Clears the selected project hit. */
internal class ClearSelectionAction(
    private val selectedState: MutableState<ProjectHit?>,
) : () -> Unit {
    override fun invoke() {
        selectedState.value = null
    }
}
