package com.talsanix.app.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.core.modrinth.ProjectHit

/**
 * Renders the "Details" button of a project hit: the button is
 * [ButtonStyle.PRIMARY] when its [hit] is the currently selected one and
 * [ButtonStyle.SECONDARY] otherwise, and clicking it selects that hit.
 */
internal class HitDetailsButton(
    private val selectedState: MutableState<ProjectHit?>,
) {
    @Composable
    operator fun invoke(hit: ProjectHit) {
        // Compared by id rather than by instance, so a different ProjectHit object carrying the
        // same id still renders as selected.
        val isSelected = selectedState.value?.id == hit.id
        AdButton(
            label = "Details",
            onClick = { selectedState.value = hit },
            style = if (isSelected) ButtonStyle.PRIMARY else ButtonStyle.SECONDARY,
            enabled = true,
        )
    }
}
