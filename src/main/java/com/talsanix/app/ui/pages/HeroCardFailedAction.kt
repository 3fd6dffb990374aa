package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.Page
import com.talsanix.app.state.PlayState
import com.talsanix.core.service.FixAction

// Runs the fix suggested by the failed launch; anything else just clears the error.
internal fun heroCardFailedAction(state: PlayState, app: AppController): () -> Unit = {
    when ((state as PlayState.Failed).error.action) {
        // state is captured when built and cast on each click, so it must be Failed.
        FixAction.RETRY -> app.play.play()
        FixAction.OPEN_SETTINGS -> app.navigate(Page.SETTINGS)
        else -> app.play.dismissError()
    }
}
