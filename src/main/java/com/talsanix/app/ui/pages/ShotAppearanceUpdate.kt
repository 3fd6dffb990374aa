package com.talsanix.app.ui.pages

import com.talsanix.app.ui.shell.SceneIds
import com.talsanix.core.model.AppearanceSettings

internal class ShotAppearanceUpdate(private val shot: Shot) {
    /**
     * Keeps other appearance fields and shows this shot as the screenshot scene.
     */
    operator fun invoke(appearance: AppearanceSettings) =
    appearance.copy(scene = SceneIds.SCREENSHOT, customBackgroundPath = shot.path.toString())
}
