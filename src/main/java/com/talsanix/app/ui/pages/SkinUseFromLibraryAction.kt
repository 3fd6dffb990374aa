/*
 * Callback bound to one LibrarySkin, where each call hands the whole entry, not just its id, to
 * AccountsController.useFromLibrary.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AccountsController
import com.talsanix.core.skin.LibrarySkin

internal class SkinUseFromLibraryAction(
    private val accounts: AccountsController,
    private val entry: LibrarySkin,
) : () -> Unit {
    override fun invoke(): Unit = accounts.useFromLibrary(entry)
}
