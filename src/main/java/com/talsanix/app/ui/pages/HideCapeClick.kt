/*
 * Click handler that hides the account's cape through app.microsoft, and does nothing when no
 * active cape (null) was given.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.auth.McCape
import com.talsanix.core.model.LocalAccount

internal class HideCapeClick(
    private val active: McCape?,
    private val app: AppController,
    private val account: LocalAccount
) : () -> Unit {
    override fun invoke() {
        if (active != null) app.microsoft.hideCape(account)
    }

}
