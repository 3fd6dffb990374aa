package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController

/**
 * Returns a handler; building it starts nothing, each invocation calls play.
 */
private fun heroCardPlay(app: AppController): () -> Unit = {
    app.play.play()
}
