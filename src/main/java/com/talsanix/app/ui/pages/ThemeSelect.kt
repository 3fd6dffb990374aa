package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.ui.ThemeId
import com.talsanix.app.ui.shell.Scenes

/** Select a theme: writes the theme id and the scene that belongs to it. */
internal class ThemeSelect(
    private val app: AppController,
    private val id: ThemeId
) : () -> Unit {
    /**
     * The theme is stored as the lowercase enum name, and its scene is written in the same update.
     */
    override fun invoke() {
        app.updateAppearance { it.copy(theme = id.name.lowercase(), scene = Scenes.forTheme(id).id) }
    }
}
