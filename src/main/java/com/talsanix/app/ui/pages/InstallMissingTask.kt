/*
 * Hands dependency installation to app.tasks.run under a title naming the mod. It returns without
 * doing anything when no profile is set.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.content.ModInfo

internal class InstallMissingTask(
    private val app: AppController,
    private val mod: ModInfo,
    private val missing: List<String>,
    private val data: ModsData,
    private val reload: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The profile is read once here and captured, so the task keeps using it even if settings
        // change later.
        val profile = app.settings.profile ?: return
        app.tasks.run("Downloading dependencies for ${mod.name}") {
            InstallMissingDependencies(app, mod, missing, data, profile, reload)(it)
        }
    }
}
