/*
 * Makes this world the hosting state's pending world, then switches to the hosting page; the
 * folder is stored before navigate is called.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.Page
import com.talsanix.core.worlds.WorldInfo

internal class WorldHostAction(private val app: AppController, private val world: WorldInfo) : () -> Unit {
    override fun invoke() {
        app.hosting.pendingWorld = world.folder
        app.navigate(Page.HOSTING)
    }
}
