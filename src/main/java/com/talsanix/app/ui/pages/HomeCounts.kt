/*
 * Gathers the mod, world, screenshot and resource pack counts for the profile's game directory
 * into one Counts, passed in that positional order.
 */
package com.talsanix.app.ui.pages

import com.talsanix.core.content.InstanceFolders
import com.talsanix.core.model.LaunchProfile
import java.nio.file.Path

internal suspend fun homeCounts(profile: LaunchProfile): Counts {
    val folders = InstanceFolders(Path.of(profile.gameDir))
    return Counts(
        folders.modCount(),
        folders.worldCount(),
        folders.screenshotCount(),
        folders.resourcePackCount(),
    )
}
