/*
 * Draws the shader page in one of two modes, chosen by the tab passed in: a Modrinth browser that
 * installs shader projects into the game directory, or a management view of installed packs. All
 * state lives in holders handed in from outside: the pack list and loader are only read here. The
 * reload, tab, message and confirm holders are written by the buttons and the actions built from
 * them. In the management view, message and confirm decide which notice or removal bar appears
 * above the pack grid.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talsanix.app.state.AppController
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.app.ui.components.EmptyState
import com.talsanix.core.content.ShaderLoader
import com.talsanix.core.content.ShaderPack
import com.talsanix.core.content.ShaderPackManager
import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.modrinth.ProjectType
import java.nio.file.Path

/** The Shaders tab: browse shader packs on Modrinth, list the installed packs,
 *  add or remove them, and turn shaders off. */
class ShadersPageContent(
    private val app: AppController,
    private val profile: LaunchProfile,
    private val gameDir: Path,
    private val packs: State<List<ShaderPack>?>,
    private val shaderLoader: State<ShaderLoader>,
    private val manager: ShaderPackManager,
    private val reload: MutableState<Int>,
    private val tab: MutableState<ContentTab>,
    private val message: MutableState<Pair<String, Boolean>?>,
    private val confirm: MutableState<ShaderPack?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope, current: ContentTab) {
        Column(Modifier.fillMaxSize()) {
            // Only BROWSE shows the browser; any other tab value falls through to the
            // installed-pack view.
            if (current == ContentTab.BROWSE) {
                // Results are filtered by the profile's Minecraft version, and each project gets
                // an install button of the SHADER type.
                ModrinthBrowser(app, ProjectType.SHADER, profile.version.minecraft, null, Modifier.fillMaxSize()) { project ->
                    ResourcePacksInstallButton(app, profile, gameDir, project, ProjectType.SHADER)
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.CenterVertically) {
                    // The first pack flagged active wins; while packs is still null, active is
                    // null and the header reads "No shader pack active".
                    val active = packs.value?.firstOrNull { it.active }
                    Text(
                        if (active != null) "Active: ${active.name}" else "No shader pack active",
                        style = AdType.secondary, modifier = Modifier.weight(1f),
                    )
                    // The button only appears when a pack is active and a shader loader other than
                    // NONE is present.
                    if (active != null && shaderLoader.value != ShaderLoader.NONE) {
                        // Passes null to activate with the current loader, then increments reload,
                        // the counter also handed to the import and remove actions.
                        AdButton("Turn shaders off", { manager.activate(null, shaderLoader.value); reload.value++ }, style = ButtonStyle.DANGER)
                    }
                    // remember keeps the same BrowseTabAction across recompositions; it switches
                    // tab to BROWSE.
                    AdButton("Browse shaders", remember { BrowseTabAction(tab) },
                        style = ButtonStyle.PRIMARY, icon = AdIcons.search)
                    AdButton("Add shader pack…", ShaderPackImportAction(manager, message, reload), icon = AdIcons.plus)
                    // The folder is the shaderpacks directory under gameDir.
                    AdButton("Open folder", { openFolder(gameDir.resolve("shaderpacks")) }, style = ButtonStyle.GHOST, icon = AdIcons.folder)
                }
                Spacer(Modifier.size(Space.m))
                // The pair holds the notice text and whether it is an error; the notice stays
                // until message is set back to null.
                message.value?.let { (text, isError) -> InlineNotice(text, isError) }
                // A non-null confirm is the pack awaiting removal; cancelling clears it, which
                // hides the bar.
                confirm.value?.let { p ->
                    RemoveBar(p.name, TrashShaderPackAction(p, manager, shaderLoader, message, confirm, reload), { confirm.value = null })
                }

                val list = packs.value
                // Null means the packs are still being read, which is kept apart from an empty
                // list.
                when {
                    list == null -> Text("Reading shader packs…", style = AdType.secondary)
                    list.isEmpty() -> EmptyState(
                        AdIcons.shaders, "No shader packs yet",
                        "Find shaders on Modrinth, or add a .zip shader pack you already have.",
                        action = {
                            AdButton("Browse shaders", { tab.value = ContentTab.BROWSE },
                                style = ButtonStyle.PRIMARY, icon = AdIcons.search)
                        },
                    )
                    else -> LazyVerticalGrid(
                        columns = GridCells.Adaptive(240.dp),
                        verticalArrangement = Arrangement.spacedBy(Space.m),
                        horizontalArrangement = Arrangement.spacedBy(Space.m),
                    ) {
                        // Invokes the grid content with this LazyGridScope so it can emit one cell
                        // per pack.
                        ShaderPackGridContent(list, shaderLoader, manager, reload, confirm)(this)
                    }
                }
            }
        }
    }
}
