/*
 * Returns a callback that opens the performance page, just as heroCardNavigatePerformance does.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.Page

internal fun heroCardNavigatePerformanceFromPreset(app: AppController): () -> Unit = {
    app.navigate(Page.PERFORMANCE)
}
