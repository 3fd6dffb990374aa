/*
 * Turns the animated background on or off through the controller's appearance update.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController

internal class BackgroundsToggle(private val app: AppController) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        app.updateAppearance { it.copy(animatedBackground = enabled) }
    }
}
