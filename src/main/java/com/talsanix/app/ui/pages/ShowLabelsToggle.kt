/*
 * Writes the show-labels flag into the appearance settings through the controller's update.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController

internal class ShowLabelsToggle(private val app: AppController) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) {
        app.updateAppearance { it.copy(showLabels = show) }
    }
}
