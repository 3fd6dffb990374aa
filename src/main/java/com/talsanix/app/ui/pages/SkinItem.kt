/*
 * Wraps SkinCard for one grid skin. It marks the card active when the skin's texture hash equals
 * the selected skin's, and binds the skin into the onUnusable and onSelect callbacks.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.Composable
import com.talsanix.app.state.AppController
import com.talsanix.core.skin.OnlineSkin

/** One skin of the Discover grid, marked while it is the selected one. */
@Composable
internal fun SkinItem(
    skin: OnlineSkin,
    app: AppController,
    selected: OnlineSkin?,
    onUnusable: (OnlineSkin) -> Unit,
    onSelect: (OnlineSkin) -> Unit,
) {
    // Comparing hashes rather than objects keeps the mark on a re-fetched copy of the same skin. A
    // null selection marks no card.
    SkinCard(app, skin, skin.textureHash == selected?.textureHash, { onUnusable(skin) }) { onSelect(skin) }
}
