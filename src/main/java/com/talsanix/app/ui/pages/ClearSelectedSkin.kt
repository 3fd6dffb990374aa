/*
 * A no-argument callback that deselects the current skin.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.skin.OnlineSkin

private class ClearSelectedSkin(private val selected: MutableState<OnlineSkin?>) : () -> Unit {
    override fun invoke() {
        // Only the skin is cleared; any selected cape stays as it is.
        selected.value = null
    }
}
