/*
 * Task body that copies the world folder with WorldService.duplicate and reports the file name of
 * the returned path.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.Progress
import com.talsanix.core.worlds.WorldInfo
import com.talsanix.core.worlds.WorldService

internal class WorldDuplicateTask(
    private val service: WorldService,
    private val world: WorldInfo,
) : (Progress) -> String {
    override fun invoke(progress: Progress): String = "Copied as ${service.duplicate(world.folder).fileName}"
}
