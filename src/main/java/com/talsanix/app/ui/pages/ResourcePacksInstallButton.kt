package com.talsanix.app.ui.pages

import androidx.compose.runtime.Composable
import com.talsanix.app.state.AppController
import com.talsanix.app.state.Progress
import com.talsanix.app.ui.components.TaskButton
import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.modrinth.ProjectHit
import com.talsanix.core.modrinth.ProjectType
import java.nio.file.Path

/** The Install button of a Modrinth pack: a resource pack, or with [type] SHADER a shader pack. */
@Composable
internal fun ResourcePacksInstallButton(
    app: AppController, profile: LaunchProfile, gameDir: Path, hit: ProjectHit, type: ProjectType = ProjectType.RESOURCE_PACK,
) {
    // The title names the profile: a task's status outlives it, and another profile's install
    // must not show this one as installed.
    val label = "Installing " + hit.title + " for " + profile.name
    val text = "Install"
    // The install runs inside app.tasks.run under a title naming the pack; the click itself only
    // starts the task.
    val onClick: () -> Unit = {
        app.tasks.run(label) { p: Progress ->
            // Each status goes to the progress reporter with null as the second argument, so only
            // the message is passed.
            val onProgress = { status: String ->
                p.report(status, null)
                Unit
            }
            // The string after this call is the block's result; it is reached only if install
            // returns without throwing.
            app.services.contentInstaller().install(hit.id, hit.title, type, profile.version, gameDir, onProgress)
            "Installed " + hit.title + ". Turn it on in Installed."
        }
    }
    TaskButton(app, label, text, onClick)
}
