package com.talsanix.app.ui.pages

/** Key for gallery items: the shot's path as text. */
internal object ShotPathText : (Shot) -> Any {
    /**
     * Equal path text gives equal keys, and keys must be unique.
     */
    override fun invoke(shot: Shot): Any = shot.path.toString()
}
