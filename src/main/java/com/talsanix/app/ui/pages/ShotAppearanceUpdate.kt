package com.talsanix.app.ui.pages

import com.talsanix.core.model.AppearanceSettings

private class ShotAppearanceUpdate(private val shot: Shot) {
    /**
     * Keeps other appearance fields and sets source and path from this shot.
     */
    operator fun invoke(it: AppearanceSettings) =
    it.copy(source = "screenshot", path = shot.path.toString())
}
