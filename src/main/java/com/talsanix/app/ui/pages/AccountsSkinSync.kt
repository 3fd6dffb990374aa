/*
 * Saves the share-skin flag to settings, then syncs it for the active account.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import kotlin.concurrent.thread

internal class AccountsSkinSync(private val app: AppController) : (Boolean) -> Unit {
    override fun invoke(share: Boolean) {
        app.settings.update { copy(shareSkin = share) }
        // The sync runs on a daemon thread and is skipped when no account is active.
        app.accounts.activeAccount?.let { account ->
            thread(isDaemon = true) { app.services.skinShare.sync(account, share) }
        }
    }
}
