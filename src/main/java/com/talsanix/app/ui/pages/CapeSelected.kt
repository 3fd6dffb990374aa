package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.skin.OnlineCape
import com.talsanix.core.skin.OnlineSkin

/**
 * Picking a cape makes it the [selectedCape] and clears [selected], so only one of the two
 * is selected at a time.
 */
private class CapeSelected(
    private val selectedCape: MutableState<OnlineCape?>,
    private val selected: MutableState<OnlineSkin?>,
) : (OnlineCape) -> Unit {
    /**
     * Selecting a cape always resets the skin, even when the same cape is picked again.
     */
    override fun invoke(cape: OnlineCape) {
        selectedCape.value = cape
        selected.value = null
    }
}
