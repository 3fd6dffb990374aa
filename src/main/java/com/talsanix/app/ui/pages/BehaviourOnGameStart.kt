package com.talsanix.app.ui.pages

import com.talsanix.app.state.SettingsController
import com.talsanix.core.model.OnGameStart

/** Write straight to the settings controller. */
internal class BehaviourOnGameStart(private val settings: SettingsController) : (OnGameStart) -> Unit {
    /**
     * Saved through the controller, which writes launcher-settings.json.
     */
    override fun invoke(value: OnGameStart) {
        settings.setOnGameStart(value)
    }
}
