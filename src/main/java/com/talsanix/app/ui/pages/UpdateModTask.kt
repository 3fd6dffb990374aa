/*
 * Runs UpdateModAction through app.tasks.run under a title naming the mod, passing along the
 * task's Progress. The updates map is the one captured when this object was built, and the removal
 * is made from that map.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.content.ModInfo
import com.talsanix.core.modrinth.ProjectVersion
import java.nio.file.Path

internal class UpdateModTask(
    private val app: AppController,
    private val mod: ModInfo,
    private val version: ProjectVersion,
    private val onUpdates: (Map<Path, ProjectVersion>) -> Unit,
    private val updates: Map<Path, ProjectVersion>,
) : () -> Unit {
    override fun invoke() {
        app.tasks.run("Updating ${mod.name}") {
            UpdateModAction(app, mod, version, onUpdates, updates)(it)
        }
    }
}
