/*
 * Gives each world an identity taken only from its folder path string.
 */
package com.talsanix.app.ui.pages

import com.talsanix.core.worlds.WorldInfo

internal object WorldFolderKey : (WorldInfo) -> Any {
    override fun invoke(world: WorldInfo): Any = world.folder.toString()
}
