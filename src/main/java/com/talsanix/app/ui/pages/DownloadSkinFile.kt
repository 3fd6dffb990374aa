package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.skin.OnlineSkin
import java.nio.file.Path

/** Downloads a skin's file, wrapping any failure in the [Result]. */
internal fun downloadSkinFile(
    app: AppController,
    skin: OnlineSkin,
): Result<Path> = runCatching {
    // Callers must check the Result; nothing here reports the failure.
    app.services.skins.download(skin)
}
