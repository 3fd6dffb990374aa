/*
 * Builds a ModsData snapshot as a suspending function: lists installed mods once, then derives
 * warnings and missing dependencies from that list.
 */
package com.talsanix.app.ui.pages

import com.talsanix.core.content.ModManager
import com.talsanix.core.model.VersionChoice
import kotlinx.coroutines.CoroutineScope

internal class ModsDataLoader(
    private val manager: ModManager,
    private val choice: VersionChoice,
) : suspend (CoroutineScope) -> ModsData {
    override suspend fun invoke(ioCoroutineScope: CoroutineScope): ModsData {
        val mods = manager.list()
        // Both checks reuse the one listing, so they describe the same mods.
        return ModsData(mods, manager.warnings(mods, choice.loader, choice.minecraft), manager.missingDependencies(mods))
    }
}
