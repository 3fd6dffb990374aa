/*
 * Runs FabricApi.ensure on the profile directory for the chosen version, reporting each status
 * text as progress with no fraction, then reloads and returns a summary line.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.Progress
import com.talsanix.core.content.FabricApi
import com.talsanix.core.model.VersionChoice

internal class InstallFabricApi(
    private val profileDir: String,
    private val choice: VersionChoice,
    private val app: AppController,
    private val reload: () -> Unit,
) : (Progress) -> String {
    override fun invoke(p: Progress): String {
        val added = FabricApi.ensure(java.nio.file.Path.of(profileDir), choice, app.services.contentInstaller()) { p.report(it, null) }
        reload()
        // A null result from ensure means nothing was added, which is reported as already
        // installed.
        return if (added != null) "Added ${added.fileName}" else "Fabric API is already installed"
    }
}
