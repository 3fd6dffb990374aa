/*
 * Click handler that opens the manage-accounts dialog by setting app.dialog to MANAGE_ACCOUNTS.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.AppDialog

private class ManageAccountsClick(
    private val app: AppController
) : () -> Unit {
    override fun invoke() {
        app.dialog = AppDialog.MANAGE_ACCOUNTS
    }

}
