/*
 * Draws one world's row: a 64 dp cover tile, a text column with the name, last-played line and
 * tags, then a row of action buttons. Each button takes a click lambda from a small factory that
 * holds the world and whatever it needs, such as the controller, the service or one of the two
 * state holders. Rename and delete do not act directly but pass the world through the caller's
 * MutableState, so the page that reads it decides what follows. Host, duplicate, rename and delete
 * are disabled while gameRunning is true. Back up, export and open folder stay enabled.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talsanix.app.state.AppController
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.AdIconButton
import com.talsanix.app.ui.components.CoverImage
import com.talsanix.app.ui.components.Tag
import com.talsanix.core.worlds.WorldInfo
import com.talsanix.core.worlds.WorldService

/**
 * The renaming and deleting states are passed in by the caller, one pair per row; it hands a world
 * set in them on to the page's single rename or delete target.
 */
internal class WorldRowContent(
    private val world: WorldInfo,
    private val gameRunning: Boolean,
    private val icon: State<ImageBitmap?>,
    private val app: AppController,
    private val service: WorldService,
    private val renaming: MutableState<WorldInfo?>,
    private val deleting: MutableState<WorldInfo?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Reading icon.value here subscribes this composable to the State, so the row recomposes
        // when the bitmap arrives. While it is null, the placeholder icon is shown.
        val bitmap = icon.value
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(64.dp)
                    .clip(AdShapes.control)
                    .background(AdColors.surfaceRaised),
                contentAlignment = Alignment.Center,
            ) {
                // The image fills the tile. The clip on the enclosing Box gives it the control
                // shape.
                if (bitmap != null) CoverImage(bitmap)
                else Icon(AdIcons.worlds, null, tint = AdColors.textMuted)
            }
            Spacer(Modifier.width(Space.m))
            // weight(1f) gives the text column only the width left after the fixed tile, spacers
            // and buttons. Long names and folder names are ellipsized instead of pushing the
            // buttons out of the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    world.name,
                    style = AdType.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "Last played ${timeAgo(world.lastPlayed)} · ${world.folder.fileName}",
                    style = AdType.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Tag(world.gameMode)
                    // The Hardcore tag appears only when the flag is true. The version tag is
                    // skipped when version is null.
                    if (world.hardcore) Tag("Hardcore", color = AdColors.errorText)
                    world.version?.let { Tag("MC $it") }
                    Tag(formatBytes(world.sizeBytes))
                }
            }
            // TopEnd alignment draws the NEW badge over the Host button's top-right corner. The
            // button's top and end padding lets the badge overlap its edge instead of sitting
            // inside it.
            Box(contentAlignment = Alignment.TopEnd) {
                AdButton(
                    "Host", WorldHostAction(app, world), Modifier.padding(top = 5.dp, end = 6.dp),
                    icon = AdIcons.globe, emphasized = true, enabled = !gameRunning,
                )
                // The badge comes after the button in the Box, so it is drawn on top. It has no
                // click handler.
                Text(
                    "NEW",
                    Modifier
                        .clip(AdShapes.pill)
                        .background(AdColors.accent)
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                    color = AdColors.onAccent,
                    fontSize = 7.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.5.sp,
                )
            }
            Spacer(Modifier.width(Space.xs))
            // Back up has no enabled flag, so it is offered even while a game is running.
            AdButton(
                "Back up", WorldBackupAction(app, world),
                icon = AdIcons.backup, emphasized = true,
            )
            Spacer(Modifier.width(Space.xs))
            // Duplicate gets both the controller and the service, while rename gets only the
            // renaming state.
            AdIconButton(
                AdIcons.duplicate, "Duplicate ${world.name}",
                WorldDuplicateAction(app, world, service), enabled = !gameRunning,
            )
            AdIconButton(
                AdIcons.edit, "Rename ${world.name}",
                WorldRenameAction(world, renaming), enabled = !gameRunning,
            )
            // Export, like open folder below, stays enabled while a game is running.
            AdIconButton(
                AdIcons.export, "Export ${world.name}",
                ExportWorld(world, app, service),
            )
            AdIconButton(
                AdIcons.folder, "Open ${world.name} folder",
                OpenWorldFolder(world),
            )
            // DeleteWorld only writes this world into the deleting state. No files are touched
            // here, so nothing is removed until the page acts on that value.
            AdIconButton(
                AdIcons.trash, "Delete ${world.name}",
                DeleteWorld(world, deleting), enabled = !gameRunning,
            )
        }
    }
}

/** Shows the world's folder in the system file manager. */
internal fun OpenWorldFolder(world: WorldInfo): () -> Unit = { openFolder(world.folder) }

/** Asks the page to confirm deleting this world. */
internal fun DeleteWorld(world: WorldInfo, deleting: MutableState<WorldInfo?>): () -> Unit = { deleting.value = world }
