package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.skin.OnlineSkin
import java.nio.file.Path

// Saves the downloaded skin file under the skin's name, if the download is there.
private class SaveDownloadedSkin(
    private val path: Path?,
    private val app: AppController,
    private val skin: OnlineSkin,
) : () -> Unit {
    override fun invoke() {
        // A null path is skipped silently, with no message or notice.
        path?.let { app.accounts.saveDownloaded(it, skin.name) }
    }
}
