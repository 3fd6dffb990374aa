/*
 * Returns a callback that opens the account management dialog via app.dialog.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.AppDialog

internal fun sideColumnManageAccounts(app: AppController): () -> Unit = {
    app.dialog = AppDialog.MANAGE_ACCOUNTS
}
