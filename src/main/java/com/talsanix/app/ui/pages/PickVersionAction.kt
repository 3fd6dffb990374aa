/*
 * Shows the version picker by setting the app's current dialog to PICK_VERSION.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.AppDialog

private class PickVersionAction(private val app: AppController) : () -> Unit {
    override fun invoke() {
        app.dialog = AppDialog.PICK_VERSION
    }
}
