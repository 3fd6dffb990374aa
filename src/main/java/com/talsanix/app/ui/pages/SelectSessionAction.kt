/*
 * Callable action that makes the given session the hosting controller's selected one, by its id.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.HostingController
import com.talsanix.core.hosting.HostSession

internal class SelectSessionAction(
    private val hosting: HostingController,
    private val session: HostSession,
) : () -> Unit {
    override fun invoke() = hosting.select(session.id)

}
