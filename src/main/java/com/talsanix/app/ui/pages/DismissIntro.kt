package com.talsanix.app.ui.pages

import com.talsanix.app.state.OptimisationController

/** Dismisses the intro card on the controller. */
private class DismissIntro(
    private val controller: OptimisationController,
) : () -> Unit {
    /**
     * Each call forwards to the controller; nothing here guards against repeated calls.
     */
    override fun invoke() {
        controller.dismissIntro()
    }
}
