/*
 * Returns a callback that switches the app to the servers page.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.Page

internal fun sideColumnServers(app: AppController): () -> Unit = {
    app.navigate(Page.SERVERS)
}
