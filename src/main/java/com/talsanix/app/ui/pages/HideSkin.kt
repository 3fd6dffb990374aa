package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.skin.OnlineSkin

/**
 * Hides a skin by adding its texture hash to the [hidden] set.
 */
private class HideSkin(private val hidden: MutableState<Set<String>>) : (OnlineSkin) -> Unit {
    override fun invoke(skin: OnlineSkin) {
        // Assigns a new set instead of mutating; hiding an already hidden hash changes nothing.
        hidden.value = hidden.value + skin.textureHash
    }
}
