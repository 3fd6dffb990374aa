/*
 * Lays out the modpack page as a Modrinth modpack browser beside an optional side pane, sized by
 * the available width. The shared selected state links them: the browser sets it, the details view
 * clears it through its close callback, and a pane with nothing picked shows static guidance.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talsanix.app.state.AppController
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.Panel
import com.talsanix.core.modrinth.ProjectHit
import com.talsanix.core.modrinth.ProjectType
import com.talsanix.core.modrinth.SortIndex

// Browser on the left; the detail pane is shown on wide layouts or once a project is picked.
@Composable
internal fun BoxWithConstraintsScope.ModpacksBoxContent(
    app: AppController,
    selected: MutableState<ProjectHit?>,
) {
    // True when the box is at least WIDE_LAYOUT wide; then the pane stays visible without a
    // selection and is 460 dp wide.
    val twoPane = maxWidth >= WIDE_LAYOUT
    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(Space.l),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives the browser whatever width the side pane leaves.
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Top) {
            // Both the item callback and the trailing Details button store the hit in selected, so
            // either one opens the details pane.
            ModrinthBrowser(
                app,
                ProjectType.MODPACK,
                null,
                null,
                Modifier.fillMaxSize(),
                SortIndex.FOLLOWS,
                { selected.value = it },
            ) { hit ->
                TextButton(onClick = { selected.value = hit }) {
                    Text("Details")
                }
            }
        }
        // On narrow layouts the pane appears only once something is picked, at 360 dp, squeezing
        // the browser.
        if (twoPane || selected.value != null) {
            Box(
                Modifier.width(if (twoPane) 460.dp else 360.dp).fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Read into a local so the null check smart-casts for the ModpackDetails call.
                val pick = selected.value
                if (pick == null) {
                    Panel(title = "How it works") {
                        Text("INSTALL", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Pick a modpack to see what it ships, then choose a loader, pick a version, and install at exactly that combination.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text("PLAY", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 4.dp))
                        Text(
                            "Add it to the sidebar. The click that starts the game is your consent to join the server it lists.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                } else {
                    // Clearing selected returns wide layouts to the guidance panel and hides the
                    // pane on narrow ones.
                    ModpackDetails(app, pick, { selected.value = null })
                }
            }
        }
    }
}
