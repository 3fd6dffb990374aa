package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.app.state.AppController

private class SaveJvmArgsAction(
    private val app: AppController,
    private val jvmState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The settings split the draft into arguments on spaces and newlines.
        app.settings.setJvmArgs(jvmState.value)
    }
}
