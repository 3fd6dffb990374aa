package com.talsanix.app.ui.pages

import com.talsanix.core.model.AppearanceSettings
import java.nio.file.Path

private class CustomTileApply(private val target: Path) : (AppearanceSettings) -> AppearanceSettings {
    /**
     * Scene and wallpaper change together so "custom" always comes with a path.
     */
    override fun invoke(it: AppearanceSettings): AppearanceSettings =
        it.copy(scene = "custom", wallpaper = target.toString())
}
