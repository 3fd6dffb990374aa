/*
 * Returns a callback that calls play on app.play each time it runs.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController

internal fun heroCardPlay(app: AppController): () -> Unit = {
    app.play.play()
}
