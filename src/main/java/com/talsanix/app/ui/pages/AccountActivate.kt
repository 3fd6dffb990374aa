/*
 * No-argument callback that makes the captured account active, passing only its id to
 * app.accounts.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.model.LocalAccount

internal class AccountActivate(
    private val app: AppController,
    private val account: LocalAccount
) : () -> Unit {
    override fun invoke() {
        app.accounts.activate(account.id)
    }
}
