package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController

internal class BackgroundsToggle(private val app: AppController) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        app.updateAppearance { it.copy(animatedBackground = v) }
    }
}
