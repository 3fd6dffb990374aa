/*
 * Settings transform that returns a copy of the given appearance settings, with the theme and
 * scene both derived from the captured ThemeId.
 */
package com.talsanix.app.ui

import com.talsanix.app.ui.shell.Scenes
import com.talsanix.core.model.AppearanceSettings

internal class ApplyThemeAppearance(private val id: ThemeId) : (AppearanceSettings) -> AppearanceSettings {
    /**
     * The theme comes from the enum name, not the label, so NETHER yields "nether"; the scene id
     * comes from Scenes.forTheme.
     */
    override fun invoke(settings: AppearanceSettings): AppearanceSettings =
        settings.copy(theme = id.name.lowercase(), scene = Scenes.forTheme(id).id)
}
