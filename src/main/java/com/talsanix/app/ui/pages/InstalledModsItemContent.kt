/*
 * Renders one entry of the installed-mods lazy list. The item at the index is cast to ModInfo, its
 * icon is loaded in the background, and InstalledModsRowContent builds the row inside a padded
 * Panel. The list-wide state is held here and passed unchanged to each row: the update map,
 * warnings, loader, message and pending-removal states, and callbacks.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.talsanix.app.state.AppController
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.Images
import com.talsanix.app.ui.components.Panel
import com.talsanix.core.content.ModInfo
import com.talsanix.core.content.ModManager
import com.talsanix.core.content.ModWarning
import com.talsanix.core.modrinth.ProjectVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InstalledModsItemContent(
    private val items: List<Any?>,
    private val manager: ModManager,
    private val data: ModsData,
    private val updates: Map<java.nio.file.Path, ProjectVersion>?,
    private val warningsByFile: Map<java.nio.file.Path, List<ModWarning>>,
    private val loader: String?,
    private val app: AppController,
    private val reload: () -> Unit,
    private val onUpdates: (Map<java.nio.file.Path, ProjectVersion>) -> Unit,
    private val messageState: MutableState<Pair<String, Boolean>?>,
    private val confirmRemoveState: MutableState<ModInfo?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be a ModInfo; any other value, null included, throws
        // ClassCastException here.
        val mod = items[index] as ModInfo
        // Start from the cached icon bytes and load the real icon on the IO dispatcher.
        val icon = produceState(Images.bytes("mod:${mod.file}", null, 80), mod.file) {
            // produceState is keyed on mod.file, so the load restarts when the slot shows another
            // file and the old icon is not kept.
            value = withContext(Dispatchers.IO) { ModIconLoader(mod, manager)(this) }
        }
        Panel(padding = Space.m) {
            InstalledModsRowContent(data, mod, updates, icon, warningsByFile, loader, app, reload, onUpdates, manager,
                messageState, confirmRemoveState)(this)
        }
    }
}
