package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.app.state.AppController

private class SaveJvmArgsAction(
    private val app: AppController,
    private val jvmState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Stores the draft exactly as typed, with no trimming or validation.
        app.settings.jvmArgs = jvmState.value
    }
}
