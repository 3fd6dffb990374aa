package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController

private class ShowLabelsToggle(private val app: AppController) : (Boolean) -> Unit {
    /**
     * The copy changes only showLabels and keeps other appearance fields.
     */
    override fun invoke(v: Boolean) {
        app.updateAppearance { it.copy(showLabels = v) }
    }
}
