/*
 * Wraps CapeCard for the grid. Selection compares texture hashes, so a null selection marks
 * nothing and two objects with equal hashes count as one cape.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.Composable
import com.talsanix.app.state.AppController
import com.talsanix.core.skin.OnlineCape

/** One cape of the Discover grid, marked while it is the selected one. */
@Composable
internal fun CapeItem(cape: OnlineCape, app: AppController, selectedCape: OnlineCape?, onSelectCape: (OnlineCape) -> Unit) {
    CapeCard(app, cape, cape.textureHash == selectedCape?.textureHash) { onSelectCape(cape) }
}
