/*
 * Callable action that sends the app controller to the worlds page each time it is invoked.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.Page

private class NavigateToWorldsAction(
    private val app: AppController,
) : () -> Unit {
    override fun invoke() = app.navigate(Page.WORLDS)

}
