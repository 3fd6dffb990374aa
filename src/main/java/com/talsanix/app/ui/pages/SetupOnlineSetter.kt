/*
 * Stores the online-mode toggle into its state exactly as given.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

internal class SetupOnlineSetter(
    private val onlineState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(online: Boolean) {
        onlineState.value = online
    }

}
