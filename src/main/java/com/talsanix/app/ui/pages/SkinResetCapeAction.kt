/*
 * Zero-argument callback that forwards each call to AccountsController.resetCape and holds no
 * state of its own.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AccountsController

private class SkinResetCapeAction(private val accounts: AccountsController) : () -> Unit {
    override fun invoke(): Unit = accounts.resetCape()
}
