/*
 * Starts browser sign-in through the controller's microsoft member and then sets the controller's
 * dialog to ADD_ACCOUNT, in that order.
 */
package com.talsanix.app.ui

import com.talsanix.app.state.AppController
import com.talsanix.app.state.AppDialog

internal class SignInWithBrowserAction(private val app: AppController) : () -> Unit {
    override fun invoke() {
        app.microsoft.signInWithBrowser()
        app.dialog = AppDialog.ADD_ACCOUNT
    }
}
