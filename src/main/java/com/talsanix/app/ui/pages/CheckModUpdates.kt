/*
 * Checks mods for newer Modrinth versions. Each mod file is hashed with SHA-1, and the service is
 * asked for each hash's current version and for the latest version matching the loader and
 * Minecraft version. Files whose latest version differs go to onUpdates, and a summary line is
 * returned.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.Progress
import com.talsanix.core.content.ModInfo
import com.talsanix.core.modrinth.ProjectVersion
import com.talsanix.core.update.Sha1
import java.nio.file.Path

internal class CheckModUpdates(
    private val mods: List<ModInfo>,
    private val app: AppController,
    private val loader: String,
    private val minecraft: String,
    private val onUpdates: (Map<Path, ProjectVersion>) -> Unit,
) : (Progress) -> String {
    override fun invoke(progress: Progress): String {
        progress.report("Asking Modrinth about ${mods.size} mods", null)
        // associateBy keeps the last mod for a repeated hash, so identical files are checked once.
        val bySha = mods.associateBy { Sha1.of(it.file) }
        val current = app.services.modrinth.identify(bySha.keys.toList())
        val latest = app.services.modrinth.latestFor(bySha.keys.toList(), listOf(loader), listOf(minecraft))
        val found = latest
            .filter { (sha, v) -> current[sha]?.id != null && current[sha]?.id != v.id }
            .mapKeys { (sha, _) -> bySha.getValue(sha).file }
        onUpdates(found)
        // The up-to-date count is the number of entries identify returned, not mods.size; one
        // update reads "1 update available", three reads "3 updates available".
        return if (found.isEmpty()) "All ${current.size} mods found on Modrinth are up to date"
        else "${found.size} update${if (found.size == 1) "" else "s"} available"
    }
}
