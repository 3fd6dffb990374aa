/*
 * Callback bound to one LibrarySkin, where each call passes only that entry's id to
 * AccountsController.removeFromLibrary.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AccountsController
import com.talsanix.core.skin.LibrarySkin

internal class SkinRemoveFromLibraryAction(
    private val accounts: AccountsController,
    private val entry: LibrarySkin,
) : () -> Unit {
    override fun invoke(): Unit = accounts.removeFromLibrary(entry.id)
}
