/*
 * Renders two header buttons that only write state owned by the caller: one increments the ping
 * round counter, and the other sets the editing pair to a blank entry.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.core.servers.ServerEntry

/** The header buttons: re-ping all, and add a server. */
@Composable
fun RowScope.ServersPageHeaderActions(
    pingRound: MutableState<Int>,
    editing: MutableState<Pair<Int?, ServerEntry>?>,
) {
    // remember keeps the same lambda across recompositions, so AdButton gets a stable onClick.
    AdButton(
        label = "Refresh status",
        onClick = remember { { pingRound.value += 1 } },
        icon = AdIcons.refresh,
    )
    AdButton(
        label = "Add server",
        onClick = remember { { editing.value = null to ServerEntry("", "", null) } },
        icon = AdIcons.plus,
        style = ButtonStyle.PRIMARY,
    )
}
