/*
 * Callable that stores the given ProjectHit in a shared MutableState, replacing any earlier
 * selection; composables reading that state then recompose.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.modrinth.ProjectHit

/** Selects the given project hit. */
internal class ProjectHitSelectHandler(
    private val selectedState: MutableState<ProjectHit?>,
) : (ProjectHit) -> Unit {
    override fun invoke(hit: ProjectHit) {
        selectedState.value = hit
    }
}
