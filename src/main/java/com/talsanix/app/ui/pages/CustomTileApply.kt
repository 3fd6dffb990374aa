package com.talsanix.app.ui.pages

import com.talsanix.core.model.AppearanceSettings
import java.nio.file.Path

internal class CustomTileApply(private val target: Path) : (AppearanceSettings) -> AppearanceSettings {
    /**
     * Scene and picture path change together so "custom" always comes with a path.
     */
    override fun invoke(appearance: AppearanceSettings): AppearanceSettings =
        appearance.copy(scene = "custom", customBackgroundPath = target.toString())
}
