package com.talsanix.app.ui.pages

import com.talsanix.app.state.SettingsController
import com.talsanix.core.model.OnGameStart

/** Write straight to the settings controller. */
private class BehaviourOnGameStart(private val settings: SettingsController) : (OnGameStart) -> Unit {
    /**
     * This bypasses updateAppearance and assigns the controller property directly.
     */
    override fun invoke(value: OnGameStart) {
        settings.onGameStart = value
    }
}
