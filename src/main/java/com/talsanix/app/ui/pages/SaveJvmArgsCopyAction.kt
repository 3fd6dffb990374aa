package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.app.state.AppController

private class SaveJvmArgsCopyAction(
    private val app: AppController,
    private val jvmState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Hands the current draft text to the settings when invoked.
        app.settings.setJvmArgs(jvmState.value)
    }
}
