/*
 * Zero-argument callback that forwards each call to AccountsController.addToLibrary and holds no
 * state of its own.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AccountsController

private class SkinAddToLibraryAction(private val accounts: AccountsController) : () -> Unit {
    override fun invoke(): Unit = accounts.addToLibrary()
}
