package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.skin.OnlineCape
import java.nio.file.Path

/** Downloads a cape's file, wrapping any failure in the [Result]. */
internal fun downloadCapeFile(
    app: AppController,
    cape: OnlineCape,
): Result<Path> = runCatching {
    // Callers must check the Result; nothing here reports the failure.
    app.services.skins.downloadCape(cape)
}
