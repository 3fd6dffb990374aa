package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.app.state.AppController

private class SaveJvmArgsCopyAction(
    private val app: AppController,
    private val jvmState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Stores the current draft text unchanged into settings when invoked.
        app.settings.jvmArgs = jvmState.value
    }
}
