/*
 * Returns a callback that opens the version picker dialog, like heroCardPickVersion.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.AppDialog

internal fun heroCardPickVersionFromLoader(app: AppController): () -> Unit = {
    app.dialog = AppDialog.PICK_VERSION
}
