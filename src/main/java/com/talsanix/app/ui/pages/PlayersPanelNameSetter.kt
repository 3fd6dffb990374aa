/*
 * Stores a typed player name cut to its first 16 characters, so a 20-character name keeps 16.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

internal class PlayersPanelNameSetter(
    private val nameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(name: String) {
        nameState.value = name.take(16)
    }

}
