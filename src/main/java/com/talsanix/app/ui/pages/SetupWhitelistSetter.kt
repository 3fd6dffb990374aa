/*
 * Stores the whitelist toggle as given, without regard to the online-mode setting.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

internal class SetupWhitelistSetter(
    private val whitelistState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(whitelist: Boolean) {
        whitelistState.value = whitelist
    }

}
