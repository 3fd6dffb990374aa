/*
 * Passes the pair's first and second values to setResolution, in that order.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController

private class SetResolutionAction(private val app: AppController) : (Pair<Int, Int>) -> Unit {
    override fun invoke(size: Pair<Int, Int>) {
        app.settings.setResolution(size.first, size.second)
    }
}
