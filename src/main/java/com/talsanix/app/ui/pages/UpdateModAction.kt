/*
 * Replaces a mod's file with the given version through the content installer. It then publishes
 * the pending updates without that file, and returns a message naming the new version number.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.Progress
import com.talsanix.core.content.ModInfo
import com.talsanix.core.modrinth.ProjectVersion
import java.nio.file.Path

internal class UpdateModAction(
    private val app: AppController,
    private val mod: ModInfo,
    private val version: ProjectVersion,
    private val onUpdates: (Map<Path, ProjectVersion>) -> Unit,
    private val updates: Map<Path, ProjectVersion>,
) : (Progress) -> String {
    override fun invoke(progress: Progress): String {
        app.services.contentInstaller().update(mod.file, version)
        // Removal works on the map captured at construction, so updates {a, b} after updating a
        // publishes {b}; if update throws, this line is skipped and the entry stays.
        onUpdates(updates - setOf(mod.file))
        return "${mod.name} updated to ${version.number}"
    }
}
