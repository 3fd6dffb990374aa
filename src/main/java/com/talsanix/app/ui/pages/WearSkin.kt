package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.NoticeKind
import com.talsanix.core.skin.OnlineSkin
import java.nio.file.Path

internal class WearSkin(
    private val path: Path?,
    private val app: AppController,
    private val skin: OnlineSkin,
    private val onWorn: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // With no downloaded path, nothing is worn and onWorn never runs.
        path?.let {
            // The state checked below is read after this call, so it reflects this attempt.
            app.accounts.useDownloaded(it, skin.name, skin.slim)
            // An official skin change is pending; hand over to the caller.
            if (app.accounts.pendingOfficialSkin != null) onWorn()
            // Only a clean success posts a notice and calls onWorn; on an error the message stays.
            if (app.accounts.skinMessage == null && app.accounts.pendingOfficialSkin == null) {
                app.notifications.post(NoticeKind.INFO, "Now wearing “${skin.name}”")
                onWorn()
            }
        }
    }
}
