/*
 * Returns a callback that switches the app to the performance page.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.Page

internal fun heroCardNavigatePerformance(app: AppController): () -> Unit = {
    app.navigate(Page.PERFORMANCE)
}
