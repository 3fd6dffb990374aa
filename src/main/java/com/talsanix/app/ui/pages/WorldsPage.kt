/*
 * Shows the current profile's worlds from its saves folder and the backups in a second tab, and
 * runs imports, renames, deletes, backups and restores. The world list is read by produceState and
 * read again when the saves path, app.tasks.revision or a local version counter changes. Child
 * screens call a reload lambda that bumps that counter. Imports, whether picked or dropped, run as
 * tasks through app.tasks. Rename and delete confirmations are page-level state that each row
 * fills through a LaunchedEffect handoff.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import com.talsanix.app.state.AppController
import com.talsanix.app.state.PlayState
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.AdTextField
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.app.ui.components.EmptyState
import com.talsanix.app.ui.components.PageHeader
import com.talsanix.app.ui.components.Panel
import com.talsanix.app.ui.components.SwitchContent
import com.talsanix.app.ui.components.rememberFileImage
import com.talsanix.core.backup.BackupEntry
import com.talsanix.core.backup.BackupKind
import com.talsanix.core.worlds.WorldInfo
import com.talsanix.core.worlds.WorldService
import java.net.URI
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.io.path.pathString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun WorldsPage(app: AppController) {
    // Without a selected profile there is no game folder to read, so the page composes nothing at
    // all.
    val profile = app.settings.profile ?: return
    // Worlds live in the saves subfolder of the profile's game directory; the path is only
    // resolved here, not checked to exist.
    val saves = Path.of(profile.gameDir).resolve("saves")
    // Keyed on the saves path, so switching to a profile with another game directory builds a
    // fresh service instead of keeping one bound to the old folder.
    val worlds = remember(saves) { WorldService(saves) }
    // Starts on the world list and survives recomposition, but not leaving the page.
    var tab by remember { mutableStateOf(WorldsTab.WORLDS) }
    // Bumped to read the saves folder again.
    var version by remember { mutableStateOf(0) }
    // The load restarts whenever the saves path, the task revision or the local version changes,
    // so a reload from either tab reads the folder again. Null means not read yet, which lets
    // WorldList show a reading message instead of an empty state.
    val list by produceState<List<WorldInfo>?>(
        null,
        saves,
        app.tasks.revision,
        version,
    ) { value = loadWorlds(worlds) }
    // Files dropped onto the page are imported as a picked one is, one task each; while the game
    // runs, as the import buttons are disabled, no drop is taken.
    val drop = remember(worlds) {
        // Built once per service, so the drop handler imports into the folder the page was showing
        // when it was remembered.
        object : DragAndDropTarget {
            @OptIn(ExperimentalComposeUiApi::class)
            override fun onDrop(event: DragAndDropEvent): Boolean {
                // Anything other than a list of files, such as dragged text, is refused by
                // returning false.
                val files = event.dragData() as? DragData.FilesList ?: return false
                // Each entry from readFiles is a URI string turned into a Path, and every file
                // gets its own import task labelled with its file name, so three dropped zips
                // queue three tasks.
                files.readFiles().map { Path.of(URI(it)) }.forEach { file ->
                    app.tasks.run("Importing ${file.fileName}", task = WorldDropImportTask(worlds, file))
                }
                // The drop counts as handled even for an empty file list; whether each import
                // succeeds is left to its task.
                return true
            }
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = Space.page, vertical = Space.xl)
            .dragAndDropTarget({ app.play.state != PlayState.Running }, drop),
    ) {
        PageHeader("Worlds", profile.name + " · " + profile.gameDir) {
            pageHeaderTabs(tab) { tab = it }
        }
        SwitchContent(tab, Modifier.fillMaxSize()) { selected ->
            when (selected) {
                // Both children get the same reload, which bumps version and so reruns the world
                // load above; the backup tab needs it because restoring a world changes the saves
                // folder.
                WorldsTab.WORLDS -> WorldList(app, worlds, saves, list) { version++ }
                else -> BackupCenter(app, saves) { version++ }
            }
        }
    }
}

/**
 * Passed with each world's icon file to rememberFileImage.
 */
private const val ICON = 128
internal const val MAX_NAME = 64

@Composable
private fun WorldList(
    app: AppController,
    worlds: WorldService,
    saves: Path,
    list: List<WorldInfo>?,
    reload: () -> Unit,
) {
    // Panel state lives here rather than in the rows: the world being renamed, the one being
    // deleted, and the last notice as a message plus an error flag.
    var renameTarget by remember { mutableStateOf<WorldInfo?>(null) }
    var deleteTarget by remember { mutableStateOf<WorldInfo?>(null) }
    var notice by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // While the game runs, the import buttons are disabled and the header shows a warning instead
    // of the world count.
    val playing = app.play.state == PlayState.Running

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s),
    ) {
        // Before the first read the list is null, and the count reads 0.
        Text(
            if (playing) "Minecraft is running. Close it before changing worlds." else "${list?.size ?: 0} worlds",
            style = AdType.secondary,
            modifier = Modifier.weight(1f),
        )
        // pickFile yields null when the chooser is dismissed, which ends the click without
        // starting a task.
        AdButton(
            label = "Import world…",
            onClick = {
                val file = pickFile("Choose a world (.zip)", "*.zip") ?: return@AdButton
                app.tasks.run("Importing ${file.fileName}", task = WorldPickImportTask(worlds, file))
            },
            icon = AdIcons.upload,
            enabled = !playing,
        )
        // Opening the folder changes nothing, so this button stays enabled while the game runs.
        AdButton("Open saves folder", { openFolder(saves) }, style = ButtonStyle.GHOST, icon = AdIcons.folder)
    }
    Spacer(Modifier.size(Space.m))

    // Set only through the callbacks given to renameWorld and deleteWorld; nothing on this page
    // clears it.
    notice?.let { (message, isError) -> InlineNotice(message, isError) }

    // The text field starts from the current name and is keyed on the folder, so opening rename
    // for another world resets it instead of keeping the typed text.
    renameTarget?.let { target ->
        var name by remember(target.folder) { mutableStateOf(target.name) }
        Panel(title = "Rename ${target.name}") {
            AdTextField(
                value = name,
                onValueChange = { name = it },
                label = "World name",
            )
            Text(
                "Changes the name shown in Minecraft. The folder stays the same, and the old level.dat is kept as a copy.",
                style = AdType.secondary,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                // Save is disabled for blank or whitespace-only names. renameWorld receives the
                // reload, a closer for the panel and the notice setter, and decides itself when to
                // call each.
                AdButton(
                    label = "Save",
                    onClick = {
                        renameWorld(worlds, target, name, reload, { renameTarget = null }, { notice = it })
                    },
                    style = ButtonStyle.PRIMARY,
                    enabled = name.isNotBlank(),
                    compact = true,
                )
                AdButton("Cancel", { renameTarget = null }, style = ButtonStyle.GHOST, compact = true)
            }
        }
        Spacer(Modifier.size(Space.s))
    }

    // Both delete routes close the panel through a callback, but only the direct delete gets
    // reload and the notice setter; the backup route works through app.
    deleteTarget?.let { target ->
        Panel(title = "Delete ${target.name}?") {
            Text(
                "The world folder will be moved to the $TRASH_NAME, so you can still restore it from there.",
                style = AdType.body,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                AdButton(
                    label = "Back up, then delete",
                    onClick = { backUpAndDelete(app, target) { deleteTarget = null } },
                    style = ButtonStyle.DANGER,
                    compact = true,
                )
                AdButton(
                    label = "Delete",
                    onClick = { deleteWorld(target, reload, { deleteTarget = null }, { notice = it }) },
                    style = ButtonStyle.DANGER,
                    compact = true,
                )
                AdButton("Cancel", { deleteTarget = null }, style = ButtonStyle.GHOST, compact = true)
            }
        }
        Spacer(Modifier.size(Space.s))
    }

    when {
        // Null and empty mean different things here: null is a load still running, and empty is a
        // saves folder with no worlds.
        list == null -> Text("Reading worlds…", style = AdType.secondary)
        list.isEmpty() -> EmptyState(
            icon = AdIcons.worlds,
            title = "No worlds yet",
            detail = "Worlds you create in this profile appear here. You can also import a world .zip.",
            action = {
                AdButton(
                    label = "Import world…",
                    onClick = {
                        val file = pickFile("Choose a world (.zip)", "*.zip") ?: return@AdButton
                        app.tasks.run("Importing ${file.fileName}", task = WorldPickImportTask(worlds, file))
                    },
                    style = ButtonStyle.PRIMARY,
                    icon = AdIcons.upload,
                    enabled = !playing,
                )
            },
        )
        else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(Space.s)) {
            // Rows are keyed by folder path so Compose keeps each row's remembered state with its
            // world when the list reorders or a world is removed.
            items(
                list,
                key = { it.folder.pathString },
            ) { world ->
                WorldRow(
                    world = world,
                    playing = playing,
                    app = app,
                    worlds = worlds,
                    onRename = { renameTarget = it },
                    onDelete = { deleteTarget = it },
                )
            }
        }
    }
}

@Composable
private fun BackupCenter(
    app: AppController,
    saves: Path,
    reload: () -> Unit,
) {
    // This counter is separate from the page's own. Bumping it reads only the backup history
    // again, while reload reads the worlds again.
    var version by remember { mutableStateOf(0) }
    var deleteTarget by remember { mutableStateOf<BackupEntry?>(null) }
    // Starts as an empty list, so the empty state shows until the first read finishes. The history
    // is read on the IO dispatcher and read again when the task revision or version changes.
    val backups by produceState(
        initialValue = emptyList<BackupEntry>(),
        app.tasks.revision,
        version,
    ) {
        value = withContext(Dispatchers.IO) { backupHistory(app) }
    }
    // The pattern gives an unpadded day, short month name, four-digit year and 24-hour time in the
    // machine's time zone; it is remembered so the formatter is built once.
    val format = remember {
        DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm").withZone(ZoneId.systemDefault())
    }

    Row(
        modifier = Modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.spacedBy(Space.l),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Sums all backup sizes as a Long starting at 0, so an empty list gives 0 bytes.
            val totalBytes = backups.fold(0L) { total, row -> total + row.sizeBytes }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                Text(
                    "${backups.size} backups · ${formatBytes(totalBytes)}",
                    style = AdType.secondary,
                    modifier = Modifier.weight(1f),
                )
                // Runs through app.tasks like the imports, and the history above is read again
                // whenever app.tasks.revision changes.
                AdButton(
                    label = "Back up launcher settings",
                    onClick = {
                        app.tasks.run("Backing up launcher settings") { backupSettings(app) }
                    },
                    icon = AdIcons.backup,
                )
                AdButton("Open backups folder", { openBackupsFolder() }, style = ButtonStyle.GHOST, icon = AdIcons.folder)
            }
            Spacer(Modifier.size(Space.m))

            // Asks first because a deleted backup cannot be brought back. deleteBackup gets a
            // closer for the panel and the version bump that reads the list again.
            deleteTarget?.let { target ->
                Panel {
                    Text(
                        "Delete the backup “${target.label}” from ${format.format(Instant.ofEpochMilli(target.createdAt))}? This can't be undone.",
                        style = AdType.body,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                        AdButton(
                            label = "Delete backup",
                            onClick = { deleteBackup(app, target, { deleteTarget = null }, { version++ }) },
                            style = ButtonStyle.DANGER,
                            compact = true,
                        )
                        AdButton("Cancel", { deleteTarget = null }, style = ButtonStyle.GHOST, compact = true)
                    }
                }
                Spacer(Modifier.size(Space.s))
            }

            if (backups.isEmpty()) {
                EmptyState(
                    icon = AdIcons.backup,
                    title = "No backups yet",
                    detail = "Back up a world from the Worlds tab, or save your launcher settings here.",
                )
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(Space.s)) {
                    // Keyed by backup file path. The page-level reload is passed down so restoring
                    // a world also reads the world list again.
                    items(backups, key = { it.path.pathString }) { row ->
                        BackupRow(
                            row = row,
                            format = format,
                            app = app,
                            saves = saves,
                            reload = reload,
                            onDelete = { deleteTarget = it },
                        )
                    }
                }
            }
        }
    }
}

/** One world: its row, whose rename and delete buttons hand the world to the page's panels. */
@Composable
private fun WorldRow(
    world: WorldInfo,
    playing: Boolean,
    app: AppController,
    worlds: WorldService,
    onRename: (WorldInfo) -> Unit,
    onDelete: (WorldInfo) -> Unit,
) {
    // The row content writes a chosen world into these holders, and the effect below forwards it
    // to the page and clears both.
    val renaming = remember { mutableStateOf<WorldInfo?>(null) }
    val deleting = remember { mutableStateOf<WorldInfo?>(null) }
    // Keyed on both values, so it runs whenever the content sets one. Resetting them to null runs
    // it again with nothing to forward, and it means choosing the same world twice still changes
    // the key.
    LaunchedEffect(renaming.value, deleting.value) {
        renaming.value?.let(onRename)
        deleting.value?.let(onDelete)
        renaming.value = null
        deleting.value = null
    }
    val icon = rememberFileImage(world.icon, ICON)
    Panel(padding = Space.m) {
        // WorldRowContent gets the holders, not the callbacks, so it only sets state and the
        // handoff to the page happens in the effect above.
        with(WorldRowContent(world, playing, icon, app, worlds, renaming, deleting)) { Content() }
    }
}

/** One backup: label, date and size, Restore (a world into the saves folder, or the settings) and Delete. */
@Composable
private fun BackupRow(
    row: BackupEntry,
    format: DateTimeFormatter,
    app: AppController,
    saves: Path,
    reload: () -> Unit,
    onDelete: (BackupEntry) -> Unit,
) {
    Panel(padding = Space.m) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            Column(Modifier.weight(1f)) {
                Text(row.label, style = AdType.title)
                Text(
                    "${format.format(Instant.ofEpochMilli(row.createdAt))} · ${formatBytes(row.sizeBytes)}",
                    style = AdType.secondary,
                )
            }
            // The click handler is chosen by kind: a world backup restores into saves and then can
            // reload the world list, and any other kind restores the launcher settings.
            AdButton(
                "Restore",
                if (row.kind == BackupKind.WORLD) RunRestoreWorld(app, row, saves, reload) else RunRestoreSettings(app, row),
                compact = true,
            )
            // Only opens the confirmation panel in BackupCenter; nothing is deleted until that
            // panel's button is pressed.
            AdButton("Delete", { onDelete(row) }, style = ButtonStyle.DANGER, compact = true)
        }
    }
}
