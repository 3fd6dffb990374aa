/*
 * Click handler that shows the given cape by id through app.microsoft, and skips the call when
 * that cape is already active.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.auth.McCape
import com.talsanix.core.model.LocalAccount

internal class ShowCapeClick(
    private val cape: McCape,
    private val app: AppController,
    private val account: LocalAccount
) : () -> Unit {
    override fun invoke() {
        if (!cape.active) app.microsoft.showCape(account, cape.id)
    }

}
