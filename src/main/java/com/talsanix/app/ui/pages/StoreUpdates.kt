/*
 * Callback that replaces the whole shared updates map, keyed by Path, with the map it receives.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.modrinth.ProjectVersion

private class StoreUpdates(
    private val updatesState: MutableState<Map<java.nio.file.Path, ProjectVersion>>,
) : (Map<java.nio.file.Path, ProjectVersion>) -> Unit {
    override fun invoke(updates: Map<java.nio.file.Path, ProjectVersion>) {
        updatesState.value = updates
    }
}
