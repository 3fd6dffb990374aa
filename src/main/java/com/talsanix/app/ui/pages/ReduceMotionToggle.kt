/*
 * Writes the reduce-motion flag into the appearance settings through the controller's update.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController

internal class ReduceMotionToggle(private val app: AppController) : (Boolean) -> Unit {
    override fun invoke(reduce: Boolean) {
        app.updateAppearance { it.copy(reduceMotion = reduce) }
    }
}
