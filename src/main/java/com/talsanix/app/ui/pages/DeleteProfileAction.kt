/*
 * Sets the app's current dialog to DELETE_PROFILE; nothing is deleted in this class.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.AppDialog

private class DeleteProfileAction(private val app: AppController) : () -> Unit {
    override fun invoke() {
        app.dialog = AppDialog.DELETE_PROFILE
    }
}
