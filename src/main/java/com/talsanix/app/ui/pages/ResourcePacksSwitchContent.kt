/*
 * Renders the resource-pack page's active column from state holders that the caller owns and
 * passes in. The current tab chooses between a Modrinth search limited to resource packs and the
 * installed-pack view. In the installed view, buttons and actions write back into the shared
 * MutableStates: tab for switching views, message for notices, confirm for a pending removal, and
 * reload, which the import and delete actions receive. The packs State is only read here, and a
 * null value marks a list that has not loaded yet.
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
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import com.talsanix.core.content.ResourcePack
import com.talsanix.core.content.ResourcePackManager
import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.modrinth.ProjectType

import java.nio.file.Path

/**
 * The active column of the page. Browse swaps in the shared
 * Modrinth browser; otherwise the toolbar, notices and the grid of
 * installed packs are shown.
 */
@Composable
internal fun ColumnScope.ResourcePacksSwitchContent(
    current: ContentTab,
    app: AppController,
    profile: LaunchProfile,
    gameDir: Path,
    tab: MutableState<ContentTab>,
    manager: ResourcePackManager,
    message: MutableState<Pair<String, Boolean>?>,
    reload: MutableState<Int>,
    confirm: MutableState<ResourcePack?>,
    packs: State<List<ResourcePack>?>,
) {
    Column(Modifier.fillMaxSize()) {
        if (current == ContentTab.BROWSE) {
            // Results are filtered to the profile's Minecraft version, and each hit gets an
            // install button bound to this profile and game directory.
            ModrinthBrowser(
                app,
                ProjectType.RESOURCE_PACK,
                profile.version.minecraft,
                null,
                Modifier.fillMaxSize(),
            ) { hit -> ResourcePacksInstallButton(app, profile, gameDir, hit) }
        } else {
            // The text takes weight 1f, so the three buttons keep their natural width and the text
            // gets whatever space is left.
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Packs turned on here are applied the next time Minecraft starts.",
                    Modifier.weight(1f),
                    style = AdType.secondary,
                )
                // This only writes tab; the view changes once the caller passes the new value back
                // in as current.
                AdButton("Browse packs", { tab.value = ContentTab.BROWSE }, icon = AdIcons.search, style = ButtonStyle.PRIMARY)
                // The import action gets the row scope as its first argument, plus the holders it
                // may update.
                AdButton("Add pack\u2026", ResourcePacksImportAction(this, manager, message, reload), icon = AdIcons.plus)
                AdButton("Open folder", ResourcePacksOpenFolderAction(gameDir), icon = AdIcons.folder, style = ButtonStyle.GHOST)
            }
            Spacer(Modifier.size(Space.m))

            // The Boolean in the pair is passed to InlineNotice as its ok flag; a null message
            // shows no notice.
            message.value?.let { (text, ok) -> InlineNotice(text, ok) }
            // A non-null confirm means a removal is waiting; cancelling clears it, and the delete
            // action receives confirm so it can update it.
            confirm.value?.let { pack ->
                RemoveBar(
                    name = pack.name,
                    onConfirm = ResourcePacksDeleteAction(pack, manager, message, confirm, reload),
                    onCancel = { confirm.value = null },
                )
            }

            // null means the packs are still being read, so the empty
            // state only shows once an empty list has actually loaded.
            val shown = packs.value
            // The null check has to come first, because the empty check below needs a loaded list.
            when {
                shown == null -> Text("Reading packs\u2026", style = AdType.secondary)
                shown.isEmpty() -> EmptyState(
                    icon = AdIcons.resourcePacks,
                    title = "No resource packs yet",
                    detail = "Find packs on Modrinth, or add a .zip pack you already have.",
                ) {
                    // Gives the empty state the same switch to browsing as the toolbar.
                    AdButton("Browse packs", { tab.value = ContentTab.BROWSE }, icon = AdIcons.search, style = ButtonStyle.PRIMARY)
                }
                else -> LazyVerticalGrid(
                    GridCells.Adaptive(250.dp),
                    verticalArrangement = Arrangement.spacedBy(Space.m),
                    horizontalArrangement = Arrangement.spacedBy(Space.m),
                ) {
                    // PackGridContent returns a function that is applied to this grid scope to add
                    // the items; Adaptive(250.dp) fits as many columns as it can, so, ignoring
                    // spacing, an 800dp width gets three.
                    PackGridContent(shown, manager, message, reload, confirm)(this)
                }
            }
        }
    }
}
