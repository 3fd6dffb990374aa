/*
 * Returns a callback that opens the version picker by setting app.dialog.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.AppDialog

internal fun heroCardPickVersion(app: AppController): () -> Unit = {
    app.dialog = AppDialog.PICK_VERSION
}
