/*
 * Runs a Modrinth mod install as a named background task. Invoke hands the installer the project
 * id, title, chosen version and game folder, forwards each progress message to the task's reporter
 * with no fraction, and turns the returned list of installed files into the task's result message.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.modrinth.ProjectHit
import com.talsanix.core.modrinth.ProjectType
import java.nio.file.Path

/** "Install" on a Modrinth mod: installs it and its required dependencies into the game folder's mods. */
internal class ModsInstallTask(
    private val app: AppController,
    private val hit: ProjectHit,
    private val choice: VersionChoice,
    private val gameDir: Path,
    private val title: String,
) : () -> Unit {
    override fun invoke() {
        // The result message counts only dependency files. For example, two gives
        // "Installed X and 2 required dependencies", and zero drops the suffix.
        app.tasks.run(title) { p ->
            val files = app.services.contentInstaller().install(hit.id, hit.title, ProjectType.MOD, choice, gameDir) { p.report(it, null) }
            "Installed ${hit.title}" + files.count { it.dependency }.takeIf { it > 0 }?.let { " and $it required ${if (it == 1) "dependency" else "dependencies"}" }.orEmpty()
        }
    }
}
