/*
 * Callback that passes an ApplyThemeAppearance built from the captured theme id to
 * AppController.updateAppearance.
 */
package com.talsanix.app.ui

import com.talsanix.app.state.AppController

internal class UpdateAppearanceAction(private val app: AppController, private val id: ThemeId) : () -> Unit {
    override fun invoke() {
        app.updateAppearance(ApplyThemeAppearance(id))
    }
}
