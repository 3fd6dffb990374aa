/*
 * Shows screenshot files from loadShots as a searchable, sortable grid, with a full-size overlay
 * for one chosen shot and an inline panel that confirms deletion. All state is remembered inside
 * GalleryPage. The query and the sort order only reshape the loaded list on each recomposition.
 * The reload counter and the controller's instance list are keys that make produceState load the
 * list again off the main thread. Clicking a tile sets open, which draws the overlay over the
 * page; the overlay's Delete moves the shot into confirm, and confirming posts the outcome as a
 * notice and bumps reload.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talsanix.app.state.AppController
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.AdTextField
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.app.ui.components.ChoiceRow
import com.talsanix.app.ui.components.EmptyState
import com.talsanix.app.ui.components.PageHeader
import com.talsanix.app.ui.components.Panel
import com.talsanix.app.ui.components.rememberFileImage

import java.awt.Desktop
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Screenshot sizes fetched from disk: small for tiles, larger for the lightbox. */
private const val THUMB = 400
private const val FULL = 1_600

/**
 * The page reads app.instances.instances only as a reload key and writes back only through
 * app.updateAppearance; everything else is local state.
 */
@Composable
fun GalleryPage(app: AppController) {
    // Matched against both the file name and the profile, ignoring case; a blank query shows every
    // shot.
    var query by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf(Sort.NEWEST) }
    // The shot shown in the overlay, or null when no overlay is drawn.
    var open by remember { mutableStateOf<Shot?>(null) }
    // The shot waiting for a confirmed delete. The overlay's Delete sets this and clears open,
    // because the overlay is drawn on top and would otherwise hide this panel.
    var confirm by remember { mutableStateOf<Shot?>(null) }
    // Never shown, only used as a produceState key: each increment, such as 0 to 1 after Refresh,
    // restarts the loader.
    var reload by remember { mutableStateOf(0) }
    // The text plus the error flag passed to InlineNotice; copy and background actions always pass
    // false. Nothing here sets it back to null, so each notice stays until the next one replaces
    // it.
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    // Load the screenshots on the IO dispatcher.
    val shots by produceState<List<Shot>?>(null, app.instances.instances, reload) {
        // The null initial value stands for "still loading". The produced state is not reset when
        // a key changes, so the previous list stays on screen while a reload runs.
        value = withContext(Dispatchers.IO) { loadShots(app) }
    }
    // withZone is required because an Instant carries no zone, and formatting it with date fields
    // would otherwise throw.
    val dates = remember { DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm").withZone(ZoneId.systemDefault()) }

    // The column and the overlay are stacked; the overlay is declared later, so it draws above the
    // page.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(horizontal = Space.page, vertical = Space.xl)) {
            PageHeader(
                "Gallery",
                "Screenshots from all your profiles (F2 in game).",
                actions = { AdButton("Refresh", { reload++ }, icon = AdIcons.refresh, style = ButtonStyle.GHOST) },
            )

            // Toolbar — search grows to fill the row, sort stays at its natural width.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                AdTextField(query, { query = it }, placeholder = "Search by name or profile", modifier = Modifier.weight(1f))
                // Each Sort value is paired with its label for the choice row.
                ChoiceRow(Sort.entries.map { it to it.label }, sort) { sort = it }
            }
            Spacer(Modifier.size(Space.m))
            message?.let { (text, error) -> InlineNotice(text, error) }

            // Delete confirmation (inline).
            confirm?.let { shot ->
                Panel {
                    Text("Delete ${shot.path.fileName}? It will be moved to the $TRASH_NAME.", style = AdType.body)
                    Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                        AdButton(
                            "Delete",
                            {
                                // Runs directly inside the click handler, so the delete happens on
                                // the UI thread. Its message and error flag become the notice,
                                // both dialogs close, and reload is bumped even if the delete
                                // failed.
                                val outcome = deleteScreenshot(shot.path)
                                message = outcome.message to outcome.error
                                confirm = null
                                open = null
                                reload++
                            },
                            style = ButtonStyle.DANGER,
                            compact = true,
                        )
                        AdButton("Cancel", { confirm = null }, style = ButtonStyle.GHOST, compact = true)
                    }
                }
                Spacer(Modifier.size(Space.s))
            }

            // Stays null until the first load finishes. It is refiltered and resorted on every
            // recomposition, without remember, so query and sort changes apply at once.
            val visible = shots
                ?.filter { shot -> matches(shot, query) }
                ?.let { filtered ->
                    when (sort) {
                        Sort.NEWEST -> filtered.sortedByDescending { it.modified }
                        Sort.OLDEST -> filtered.sortedBy { it.modified }
                        // Plain string order, which is case-sensitive: "B.png" sorts before
                        // "a.png".
                        Sort.NAME -> filtered.sortedBy { it.path.fileName.toString() }
                    }
                }

            when {
                visible == null -> Text("Looking for screenshots…", style = AdType.secondary)
                // An empty loaded list reads "No screenshots yet", while a list emptied only by
                // the query reads "Nothing matches".
                visible.isEmpty() -> EmptyState(
                    AdIcons.gallery,
                    if (shots.orEmpty().isEmpty()) "No screenshots yet" else "Nothing matches",
                    "Press F2 in Minecraft to take a screenshot.",
                )
                else -> {
                    Text("${visible.size} screenshots", style = AdType.secondary)
                    Spacer(Modifier.size(Space.s))
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(260.dp),
                        verticalArrangement = Arrangement.spacedBy(Space.m),
                        horizontalArrangement = Arrangement.spacedBy(Space.m),
                    ) {
                        // Keying by path keeps each tile's identity, and so its remembered
                        // thumbnail, across reloads and sort changes.
                        items(visible, key = { it.path.toString() }) { shot ->
                            Column(
                                Modifier.clip(AdShapes.card).clickable { open = shot },
                                verticalArrangement = Arrangement.spacedBy(Space.s),
                            ) {
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(16f / 9f)
                                        .clip(AdShapes.card)
                                        .background(AdColors.surfaceRaised),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // Null until the image is ready; meanwhile the gallery icon is
                                    // shown as a placeholder.
                                    val thumb by rememberFileImage(shot.path, THUMB)
                                    thumb?.let {
                                        Image(
                                            it,
                                            contentDescription = shot.path.fileName.toString(),
                                            modifier = Modifier.fillMaxSize(),
                                            contentScale = ContentScale.Crop,
                                        )
                                    } ?: Icon(AdIcons.gallery, contentDescription = null, tint = AdColors.textMuted)
                                }
                                Text(
                                    shot.path.fileName.toString(),
                                    style = AdType.emphasis,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.padding(horizontal = Space.xxs),
                                )
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(Space.s),
                                    modifier = Modifier.padding(horizontal = Space.xxs),
                                ) {
                                    // The profile and the date split the row 45 to 55, and the
                                    // profile is the one cut with an ellipsis.
                                    Text(
                                        shot.profile,
                                        style = AdType.caption,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.weight(0.45f),
                                    )
                                    // modified is read as epoch milliseconds.
                                    Text(
                                        dates.format(Instant.ofEpochMilli(shot.modified)),
                                        style = AdType.caption,
                                        maxLines = 1,
                                        modifier = Modifier.weight(0.55f),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Lightbox — click anywhere to dismiss.
        open?.let { shot ->
            val full by rememberFileImage(shot.path, FULL)
            // clickable comes before padding, so the padded margin around the content also
            // dismisses the overlay; null indication means no ripple on the scrim.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(AdColors.scrim)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { open = null }
                    .padding(Space.xxl),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(Space.m)) {
                    // Fill the space above the toolbar but never push it off-screen.
                    Box(Modifier.weight(1f, fill = false).clip(AdShapes.card), contentAlignment = Alignment.TopStart) {
                        // Until the full-size image loads, the box stays empty and only the
                        // toolbar shows.
                        full?.let { bitmap ->
                            Image(bitmap, shot.path.fileName.toString(), contentScale = ContentScale.Fit)
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                        // Shows the file name and its size, formatted by formatBytes.
                        Text("${shot.path.fileName} · ${formatBytes(shot.size)}", style = AdType.secondary.copy(color = AdColors.text))
                        // If the desktop open call throws for any reason, the path string is
                        // handed to desktopOpener instead.
                        AdButton(
                            "Open original",
                            { runCatching { Desktop.getDesktop().open(shot.path.toFile()) }.onFailure { desktopOpener(shot.path.toString()) } },
                            icon = AdIcons.external,
                            compact = true,
                        )
                        // The overlay stays open; only the notice changes.
                        AdButton(
                            "Copy location",
                            { copyToClipboard(shot.path.toString()); message = "Copied ${shot.path}" to false },
                            icon = AdIcons.copy,
                            compact = true,
                        )
                        AdButton(
                            "Use as background",
                            {
                                // Only the scene and its picture are replaced. The other
                                // appearance settings are kept.
                                app.updateAppearance { ShotAppearanceUpdate(shot)(it) }
                                message = "Background set to ${shot.path.fileName}" to false
                            },
                            compact = true,
                        )
                        // Moves the shot to the inline confirmation and closes the overlay;
                        // nothing is deleted yet.
                        AdButton("Delete", { confirm = shot; open = null }, icon = AdIcons.trash, style = ButtonStyle.DANGER, compact = true)
                        AdButton("Close", { open = null }, style = ButtonStyle.GHOST, compact = true)
                    }
                }
            }
        }
    }
}

/**
 * A whitespace-only query counts as blank and matches everything. Otherwise, a query such as
 * "nether" matches a file name or a profile that contains it in any case.
 */
private fun matches(shot: Shot, query: String): Boolean =
    query.isBlank() ||
        shot.path.fileName.toString().contains(query, ignoreCase = true) ||
        shot.profile.contains(query, ignoreCase = true)
