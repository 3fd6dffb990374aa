/*
 * Installs a mod's missing dependencies into the profile's game directory, and passes the files
 * already installed to the installer. Installer messages are relayed to the task's progress. The
 * mod list is reloaded, and the result becomes a message or an exception.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.Progress
import com.talsanix.core.content.ModInfo
import com.talsanix.core.model.LaunchProfile
import java.nio.file.Path

internal class InstallMissingDependencies(
    private val app: AppController,
    private val mod: ModInfo,
    private val missing: List<String>,
    private val data: ModsData,
    private val profile: LaunchProfile,
    private val reload: () -> Unit,
) : (Progress) -> String {
    override fun invoke(p: Progress): String {
        val result = app.services.contentInstaller().installDependencies(
            mod.file,
            missing,
            data.mods.map { it.file },
            profile.version,
            Path.of(profile.gameDir),
            ReportProgress(p),
        )
        // Reload runs before the result is checked, so the list refreshes even when the call below
        // throws.
        reload()
        val added = result.installed.joinToString { it.title }
        return when {
            // A partial result, with some installed and some not found, falls through to the last
            // branch.
            result.notFound.isEmpty() && result.installed.isNotEmpty() -> "Added $added"
            // error throws IllegalStateException, so the caller gets an exception rather than a
            // message when nothing was installed.
            result.installed.isEmpty() -> error("Couldn't find ${result.notFound.joinToString()} on Modrinth for this version.")
            else -> "Added $added. Not found on Modrinth: ${result.notFound.joinToString()}"
        }
    }
}
