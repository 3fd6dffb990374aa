package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.modrinth.ProjectType

import java.nio.file.Path

/**
 * Installs Iris and its dependencies as mods into the profile’s game dir,
 * for the profile’s version, reporting progress as it goes.
 */
internal class ShadersInstallTask(private val app: AppController, private val profile: LaunchProfile, private val gameDir: Path) : () -> Unit {
    override fun invoke() {
        app.tasks.run("Installing Iris") { p ->
            val installer = app.services.contentInstaller()
            // The count treats one file as Iris and the rest as dependencies, so 3 files read "and
            // 2 dependencies".
            val files = installer.install("iris", "Iris Shaders", ProjectType.MOD,
                profile.version, gameDir) { p.report(it, null) }
            "Installed Iris" + if (files.size > 1) " and ${files.size - 1} dependencies" else ""
        }
    }
}
