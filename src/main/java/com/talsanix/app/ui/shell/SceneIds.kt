package com.talsanix.app.ui.shell

/**
 * Special [Scene.id] values shared across the app.
 */
object SceneIds {
    /**
     * A regular scene that reused either id would be indistinguishable by id.
     */
    const val CUSTOM = "custom"
    const val SCREENSHOT = "screenshot"
}
