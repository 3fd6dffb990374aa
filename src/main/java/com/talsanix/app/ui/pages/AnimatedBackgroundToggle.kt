/*
 * Wraps the app controller as a Boolean callback, so a switch can take this object directly as its
 * change handler.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController

/** Motion toggles write through [AppController.updateAppearance]. */
private class AnimatedBackgroundToggle(private val app: AppController) : (Boolean) -> Unit {
    /**
     * The copy changes only the animated-background flag and keeps other appearance fields.
     */
    override fun invoke(enabled: Boolean) {
        app.updateAppearance { it.copy(animatedBackground = enabled) }
    }
}
