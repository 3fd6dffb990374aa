/*
 * Returns a callback that switches the app to the play page.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.Page

internal fun heroCardNavigatePlay(app: AppController): () -> Unit = {
    app.navigate(Page.PLAY)
}
