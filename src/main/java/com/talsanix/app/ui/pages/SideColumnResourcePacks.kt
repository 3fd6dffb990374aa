/*
 * Returns a callback that switches the app to the resource packs page.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.Page

internal fun sideColumnResourcePacks(app: AppController): () -> Unit = {
    app.navigate(Page.RESOURCE_PACKS)
}
