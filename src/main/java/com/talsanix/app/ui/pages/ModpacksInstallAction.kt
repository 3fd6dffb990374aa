/*
 * Installs a modpack version into a chosen folder and returns a message for the user. It checks
 * the folder, downloads the version's primary file into the launcher cache, runs the mrpack
 * installer into the folder, then registers a library instance from the installer's plan.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.AppPaths
import com.talsanix.app.state.AppController
import com.talsanix.app.state.Progress
import com.talsanix.core.modrinth.ProjectHit
import com.talsanix.core.modrinth.ProjectVersion
import com.talsanix.core.vanilla.FileTask
import java.nio.file.Files
import java.nio.file.Path

/** Download + plan + install a modpack, then register it in the library. */
internal class ModpacksInstallAction(
    private val dir: Path,
    private val version: ProjectVersion,
    private val app: AppController,
    private val hit: ProjectHit,
) : (Progress) -> String {
    override fun invoke(progress: Progress): String {
        // Passes when the folder is missing or has no entries; the listing stream is closed by
        // use.
        require(!Files.exists(dir) || Files.list(dir).use { it.findFirst().isEmpty }) {
            "The folder $dir isn't empty. Choose another location."
        }
        val file = checkNotNull(version.primaryFile) { "This version has no downloadable file." }
        // The cache path is keyed only by file name, so two versions with the same file name share
        // one cache path.
        val mrpack = AppPaths.launcherRoot.resolve("cache").resolve("modpacks")
            .resolve(file.filename)
        progress.report("Downloading ${file.filename}", null)
        app.services.fetcher().fetch(
            FileTask(file.url, mrpack, file.sha1, file.size),
        )
        // Forward the installer's progress updates to the caller's progress reporter.
        val plan = app.services.mrpackInstaller().install(
            mrpack, dir,
        ) { message, fraction -> progress.report(message, fraction) }
        // Registration happens only after the download and install calls return, so a throw in
        // either skips it.
        app.instances.createAt(hit.title, dir, plan.version)
        return "${hit.title} installed (${plan.files.size} files). Press Play to start it."
    }
}
