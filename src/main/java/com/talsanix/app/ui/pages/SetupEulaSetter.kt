package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

internal class SetupEulaSetter(
    private val eulaState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(accepted: Boolean) {
        // Stores the acceptance as given; it is passed on as eulaAccepted.
        eulaState.value = accepted
    }

}
