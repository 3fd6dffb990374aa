/*
 * Callback that reads the username and memory state values at the moment it is invoked and passes
 * both to AppController.finishFirstRun.
 */
package com.talsanix.app.ui

import androidx.compose.runtime.MutableState
import com.talsanix.app.state.AppController

internal class FinishFirstRunAction(
    private val app: AppController,
    private val username: MutableState<String>,
    private val memory: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        app.finishFirstRun(username.value, memory.value)
    }
}
