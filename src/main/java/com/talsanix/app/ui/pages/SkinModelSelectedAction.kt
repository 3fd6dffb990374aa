/*
 * Single-argument callback that passes each chosen SkinModel straight to
 * AccountsController.setModel and keeps no state of its own.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AccountsController
import com.talsanix.core.model.SkinModel

private class SkinModelSelectedAction(private val accounts: AccountsController) : (SkinModel) -> Unit {
    override fun invoke(model: SkinModel): Unit = accounts.setModel(model)
}
