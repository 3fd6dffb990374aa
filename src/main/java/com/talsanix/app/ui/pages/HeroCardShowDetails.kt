/*
 * Returns a callback that shows a PlayState.Failed's error details; invoking it with any other
 * state throws on the cast.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.PlayState

internal fun heroCardShowDetails(app: AppController, state: PlayState): () -> Unit = {
    app.showDetails((state as PlayState.Failed).error.details)
}
