/*
 * Returns a callback that dismisses the error held by app.play when invoked.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController

internal fun heroCardDismissError(app: AppController): () -> Unit = {
    app.play.dismissError()
}
