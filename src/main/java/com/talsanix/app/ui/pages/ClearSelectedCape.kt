/*
 * A no-argument callback that deselects the current cape.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.skin.OnlineCape

private class ClearSelectedCape(private val selectedCape: MutableState<OnlineCape?>) : () -> Unit {
    override fun invoke() {
        // Only the cape is cleared; any selected skin stays as it is.
        selectedCape.value = null
    }
}
