/*
 * No-argument callback that opens the manage-accounts dialog by setting the controller's dialog.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.AppDialog

internal class AccountsManage(private val app: AppController) : () -> Unit {
    override fun invoke() {
        app.dialog = AppDialog.MANAGE_ACCOUNTS
    }
}
