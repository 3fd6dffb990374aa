package com.talsanix.app.ui.pages

import androidx.compose.ui.graphics.ImageBitmap
import com.talsanix.app.ui.shell.loadCover
import java.io.File

/** Loads a 320x180 thumbnail of the custom background through [loadCover]. */
internal suspend fun loadCustomThumb(path: String): ImageBitmap? =
    loadCover(File(path), 320, 180)
