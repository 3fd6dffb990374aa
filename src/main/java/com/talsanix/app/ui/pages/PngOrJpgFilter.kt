package com.talsanix.app.ui.pages

import java.nio.file.Path

internal object PngOrJpgFilter {
    /**
     * Lowercasing makes the match case-insensitive, so "A.PNG" passes too.
     */
    operator fun invoke(path: Path) =
    path.fileName.toString().lowercase().let { n -> n.endsWith(".png") || n.endsWith(".jpg") }
}

/** A .png or .jpg file, as the game saves screenshots. */
internal fun Path.isScreenshot(): Boolean = PngOrJpgFilter(this)
