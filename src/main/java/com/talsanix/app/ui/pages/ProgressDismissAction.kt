/*
 * Callable action that asks the hosting controller to dismiss its progress display.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.HostingController

internal class ProgressDismissAction(
    private val hosting: HostingController,
) : () -> Unit {
    override fun invoke() = hosting.dismissProgress()

}
