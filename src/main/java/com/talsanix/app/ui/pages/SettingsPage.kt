/*
 * Builds the launcher's scrollable settings screen from separate panels for appearance, launcher
 * behaviour, accounts and config backups, plus a row of folder and diagnostic buttons. Each panel
 * reads current values from the controller on every recomposition and writes changes back through
 * controller calls or small action objects. The UI itself keeps only drafts: the brightness
 * slider, the manifest field and the backup awaiting delete confirmation. Wallpaper thumbnails and
 * backup history load off the UI thread through produceState. A picked picture is copied into the
 * launcher's backgrounds folder before it is selected.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsanix.app.AppPaths
import com.talsanix.app.BuildInfo
import com.talsanix.app.state.AppController
import com.talsanix.app.state.UpdateState
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.ThemeId
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.AdTextField
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.app.ui.components.ChoiceRow
import com.talsanix.app.ui.components.CoverImage
import com.talsanix.app.ui.components.PageHeader
import com.talsanix.app.ui.components.Panel
import com.talsanix.app.ui.components.PlayerHead
import com.talsanix.app.ui.components.Tag
import com.talsanix.app.ui.components.accountKind
import com.talsanix.app.ui.shell.SceneIds
import com.talsanix.app.ui.shell.SceneRenderer
import com.talsanix.app.ui.shell.Scenes
import com.talsanix.app.ui.shell.SidebarCollapse
import com.talsanix.core.backup.BackupEntry
import com.talsanix.core.backup.BackupKind
import com.talsanix.core.model.OnGameStart
import java.awt.FileDialog
import java.awt.Frame
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each pair is an option value and its button label, in display order for the choice row.
 */
private val GAME_START_CHOICES = listOf(
    OnGameStart.KEEP_OPEN to "Keep open",
    OnGameStart.MINIMIZE to "Minimize",
    OnGameStart.CLOSE to "Close",
)
/**
 * The offered download limits, each labelled with its own number, so 4 pairs with "4".
 */
private val DOWNLOAD_CHOICES = listOf(2, 4, 8, 16).map { it to "$it" }
/**
 * The thumbnail size is used both as pixels when rendering a scene and as dp for the tile, which
 * gives a 16:9 shape.
 */
private const val THUMB_W = 160
private const val THUMB_H = 90

/** Settings: appearance, launcher behaviour, accounts, config backups, folders and diagnostics. */
@Composable
fun SettingsPage(app: AppController) {
    Column(Modifier.fillMaxSize().padding(horizontal = Space.page, vertical = Space.xl)) {
        // The subtitle shows the running version reported by the update service.
        PageHeader("Settings", "Fireout Client ${app.updates.currentVersion}")
        // Only this inner column scrolls, so the header stays in place above the panels.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(Space.l),
        ) {
            AppearancePanel(app)
            LauncherPanel(app)
            AccountsPanel(app)
            BackupsPanel(app)
            Panel(title = "Folders and diagnostics") {
                Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                    // Opening the game folder needs a selected profile, so the button is disabled
                    // while profile is null.
                    AdButton("Open game folder", { app.settings.openGameFolder() }, icon = AdIcons.folder,
                        enabled = app.settings.profile != null)
                    AdButton("Open logs folder", app.settings::openLogsFolder, icon = AdIcons.folder)
                    AdButton("Copy diagnostics", app.settings::copyDiagnostics)
                    AdButton("Show log", { app.showDetails("") })
                }
            }
        }
    }
}

@Composable
private fun AppearancePanel(app: AppController) {
    val appearance = app.appearance
    // The stored theme name is matched against the enum names ignoring case, so "overworld" picks
    // OVERWORLD; an unknown or null name also falls back to OVERWORLD.
    val theme = ThemeId.entries.firstOrNull { it.name.equals(appearance.theme, true) } ?: ThemeId.OVERWORLD
    Panel(title = "Appearance") {
        // Picking a theme builds a ThemeSelect for it and calls it at once.
        ChoiceRow(ThemeId.entries.map { it to it.label }, theme) { ThemeSelect(app, it)() }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            // Only scenes belonging to the current theme get tiles, and each tile is keyed by its
            // scene id, so its thumbnail renders once per id.
            Scenes.all.filter { it.theme == theme }.forEach { scene ->
                SceneTile(scene.name, scene.id, appearance.scene == scene.id, { selectScene(app, scene.id) }) {
                    SceneRenderer.render(scene, THUMB_W, THUMB_H)
                }
            }
            // The custom tile appears only once a picture path is stored, and it is keyed by that
            // path, so a new picture loads a new thumbnail.
            appearance.customBackgroundPath?.let { path ->
                SceneTile("Your picture", path, appearance.scene == SceneIds.CUSTOM,
                    { app.updateAppearance(CustomTileApply(Path.of(path))) }) { loadCustomThumb(path) }
            }
        }
        // pickPicture blocks until the dialog closes, and a cancel returns null, which leaves the
        // appearance unchanged.
        AdButton("Choose a picture…", { pickPicture()?.let { useCustomPicture(app, it) } }, icon = AdIcons.upload, compact = true)

        // Dragging changes only this local draft, which resets whenever the stored brightness
        // changes; the value is saved once, when the drag ends.
        val brightness = remember(appearance.backgroundBrightness) { mutableStateOf(appearance.backgroundBrightness) }
        Text("Background brightness", style = AdType.body)
        Slider(
            value = brightness.value,
            onValueChange = BackgroundDimChange(brightness),
            onValueChangeFinished = BackgroundDimApply(app, brightness),
            colors = SliderDefaults.colors(
                thumbColor = AdColors.accent,
                activeTrackColor = AdColors.accent,
                inactiveTrackColor = AdColors.border,
            ),
        )
        SettingSwitch("Animated background", "Clouds drift across painted scenes.",
            appearance.animatedBackground, BackgroundsToggle(app))
        SettingSwitch("Reduce motion", "Fewer page and background animations.", appearance.reduceMotion, ReduceMotionToggle(app))
        // SidebarCollapse receives the currently stored flag rather than the switch's new value.
        SettingSwitch("Collapse the sidebar", null, appearance.sidebarCollapsed) {
            app.updateAppearance(SidebarCollapse(appearance.sidebarCollapsed))
        }
        SettingSwitch("Show labels", "Page names beside the sidebar's icons.", appearance.showLabels, ShowLabelsToggle(app))
        SettingSwitch("System notifications", "Shown while the launcher is in the background.",
            appearance.systemNotifications) { setSystemNotifications(app, it) }
    }
}

@Composable
private fun LauncherPanel(app: AppController) {
    // Settings are read once per recomposition; every control below shows that snapshot and writes
    // back through app.settings.
    val settings = app.settings.settings
    val updates = app.updates
    Panel(title = "Launcher") {
        Text("When the game starts", style = AdType.body)
        ChoiceRow(GAME_START_CHOICES, settings.onGameStart, BehaviourOnGameStart(app.settings))
        Text("Parallel downloads", style = AdType.body)
        // A picked limit is wrapped in DownloadsLimit and passed to settings.update.
        ChoiceRow(DOWNLOAD_CHOICES, settings.maxConcurrentDownloads) { app.settings.update(DownloadsLimit(it)) }
        SettingSwitch("Show snapshots", "Test versions in the version picker.", settings.showSnapshots,
            app.settings::setShowSnapshots)
        // The update controls appear only when the build has an update source configured;
        // otherwise a single line says so.
        if (updates.configured) {
            SettingSwitch("Check for launcher updates", null, settings.checkForLauncherUpdates, app.settings::setCheckForUpdates)
            val state = updates.state
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                // The status line takes the spare width, so the action button stays at the right
                // end.
                Text(updateLine(state, updates.currentVersion, updates.installHint()), style = AdType.secondary,
                    modifier = Modifier.weight(1f))
                // The button follows the state: Cancel while downloading, Try again after a
                // failure, and otherwise Check now, which is disabled during a check so checks
                // never overlap.
                when (state) {
                    is UpdateState.Downloading -> AdButton("Cancel", updates::cancelDownload, compact = true)
                    is UpdateState.Failed -> AdButton("Try again", updates::retry, compact = true)
                    else -> AdButton("Check now", app::checkUpdatesNow, compact = true,
                        enabled = state !is UpdateState.Checking, icon = AdIcons.refresh)
                }
            }
        } else {
            Text("Launcher updates: not configured in this build.", style = AdType.secondary)
        }
        // The manifest field appears only in developer builds. Its draft resets whenever the saved
        // override changes and is saved only on submit, not on each keystroke.
        if (BuildInfo.isDevBuild) {
            val draft = remember(settings.manifestUrlOverride) { mutableStateOf(settings.manifestUrlOverride) }
            AdTextField(
                draft.value, { draft.value = it }, label = "Game manifest (developer builds)",
                modifier = Modifier.fillMaxWidth(), placeholder = "https://…/manifest.json",
                onSubmit = { app.settings.setManifestOverride(draft.value) },
            )
        }
        SettingSwitch("Share my skin", "Other Fireout players see your skin and cape in game.", settings.shareSkin,
            AccountsSkinSync(app))
    }
}

@Composable
private fun AccountsPanel(app: AppController) {
    Panel(title = "Accounts", actions = {
        AdButton("Add account", AccountsAddAccount(app), icon = AdIcons.plus, compact = true)
        AdButton("Manage…", AccountsManage(app), compact = true)
    }) {
        // Each account gets a row, and the one whose id equals activeAccountId shows an Active tag
        // in place of the Switch button.
        app.accounts.accounts.forEach { account ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.m)) {
                PlayerHead(account.skinFilePath, account.username, 28.dp, app.accounts.skinRevision)
                Column(Modifier.weight(1f)) {
                    Text(account.username, style = AdType.bodyStrong)
                    Text(accountKind(account), style = AdType.caption)
                }
                if (account.id == app.accounts.activeAccountId) Tag("Active", color = AdColors.accent)
                else AdButton("Switch", AccountActivate(app, account), compact = true)
            }
        }
    }
}

@Composable
private fun BackupsPanel(app: AppController) {
    // Incrementing refresh reruns the history load. confirmDelete holds the single entry awaiting
    // delete confirmation, or null when none is.
    val refresh = remember { mutableStateOf(0) }
    val confirmDelete = remember { mutableStateOf<BackupEntry?>(null) }
    // History is null until the first load finishes, and it reloads whenever refresh or
    // app.tasks.revision changes.
    val history by produceState<List<BackupEntry>?>(null, refresh.value, app.tasks.revision) {
        value = withContext(Dispatchers.IO) {
            // A failed load becomes an empty list, and only SETTINGS backups are kept, so other
            // kinds never show here.
            runCatching { BackupHistoryLoader(app)(this) }.getOrDefault(emptyList()).filter { it.kind == BackupKind.SETTINGS }
        }
    }
    Panel(title = "Config backups", actions = {
        AdButton("Back up now", { app.tasks.run(BACKUP_TITLE, {}, BackupConfigTask(app)) }, icon = AdIcons.backup, compact = true)
        AdButton("Open folder", OpenBackupsFolder, icon = AdIcons.folder, compact = true)
    }) {
        Text("Profiles, settings and accounts. A restore backs up the current ones first.", style = AdType.secondary)
        val rows = history.orEmpty()
        // The empty message appears only after loading has finished with no rows; while history is
        // still null, nothing is shown.
        if (history != null && rows.isEmpty()) Text("No backups yet.", style = AdType.caption)
        rows.forEach { entry ->
            key(BackupIdSelector(entry)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                    Text("${timeAgo(entry.createdAt)} · ${formatBytes(entry.sizeBytes)}", style = AdType.body,
                        modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The entry equal to confirmDelete swaps Restore and Delete… for Delete and
                    // Keep, and Keep clears the pending entry without deleting.
                    if (confirmDelete.value == entry) {
                        AdButton("Delete", DeleteBackupAction(app, entry, confirmDelete, refresh),
                            style = ButtonStyle.DANGER, compact = true)
                        AdButton("Keep", { confirmDelete.value = null }, compact = true)
                    } else {
                        AdButton("Restore", RunRestoreSettings(app, entry), compact = true)
                        AdButton("Delete…", { confirmDelete.value = entry }, icon = AdIcons.trash, compact = true)
                    }
                }
            }
        }
    }
}

/** A labelled switch with an optional line of detail under the label. */
@Composable
private fun SettingSwitch(label: String, detail: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The label column takes the spare width, so the switch sits at the right edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, style = AdType.body)
            if (detail != null) Text(detail, style = AdType.caption)
        }
        Switch(checked, onChange, colors = SwitchDefaults.colors(checkedThumbColor = AdColors.accent, checkedTrackColor = AdColors.accent))
    }
}

/** A wallpaper thumbnail, outlined when [selected]; [load] runs off the UI thread once per [key]. */
@Composable
private fun SceneTile(name: String, key: String, selected: Boolean, onClick: () -> Unit, load: suspend () -> ImageBitmap?) {
    // Until load finishes, or if it returns null, the box shows only the panel background.
    val thumb by produceState<ImageBitmap?>(null, key) { value = withContext(Dispatchers.Default) { load() } }
    // A selected tile gets a 2 dp accent border; the others get a 1 dp border in the normal border
    // colour.
    Column(
        Modifier.width(THUMB_W.dp).clip(AdShapes.card)
            .border(if (selected) 2.dp else 1.dp, if (selected) AdColors.accent else AdColors.border, AdShapes.card)
            .clickable(onClick = onClick),
    ) {
        Box(Modifier.fillMaxWidth().height(THUMB_H.dp).background(AdColors.panel)) { thumb?.let { CoverImage(it) } }
        Text(name, color = if (selected) AdColors.accent else AdColors.text, style = AdType.caption, maxLines = 1,
            modifier = Modifier.padding(horizontal = Space.s, vertical = Space.xs))
        Spacer(Modifier.height(Space.xs))
    }
}

/**
 * The task title shown while a manual config backup runs.
 */
private const val BACKUP_TITLE = "Backing up launcher settings"

/**
 * The when covers every UpdateState with no else. The download percent is integer done * 100 /
 * total, so 30 of 120 gives 25%, and a total of 0 shows 0% instead of dividing by zero.
 */
private fun updateLine(state: UpdateState, current: String, hint: String): String = when (state) {
    UpdateState.Idle -> "Version $current"
    UpdateState.Checking -> "Checking for updates…"
    UpdateState.UpToDate -> "Version $current is the latest."
    is UpdateState.Downloading ->
        "Downloading ${state.check.manifest.version}: ${if (state.total > 0) state.done * 100 / state.total else 0}%"
    is UpdateState.Ready -> "Version ${state.staged.version} is ready. $hint"
    is UpdateState.Failed -> state.message
}

/** Shows one of the theme's scenes behind the launcher. */
internal fun selectScene(app: AppController, id: String) = app.updateAppearance { it.copy(scene = id) }

/**
 * Stores the notifications flag and copies every other appearance field unchanged.
 */
internal fun setSystemNotifications(app: AppController, on: Boolean) =
    app.updateAppearance { it.copy(systemNotifications = on) }

/** Copies [picked] into the launcher's backgrounds folder, so it moves with the data, and shows it. */
internal fun useCustomPicture(app: AppController, picked: Path) {
    // The copy keeps the picked file's name, so a different picture with the same name replaces
    // the earlier copy.
    val target = AppPaths.backgroundsDir.resolve(picked.fileName.toString())
    // The folder is created before the copy so the target path can be written; createDirectories
    // does nothing when the folder already exists.
    Files.createDirectories(AppPaths.backgroundsDir)
    // A file already inside the backgrounds folder is not copied, because it would be copied onto
    // itself.
    if (picked.toAbsolutePath() != target.toAbsolutePath()) Files.copy(picked, target, StandardCopyOption.REPLACE_EXISTING)
    app.updateAppearance(CustomTileApply(target))
}

/** A PNG or JPEG picked by the user, or null when cancelled. */
private fun pickPicture(): Path? {
    // A null parent frame gives a free-standing dialog, and LOAD mode makes it an open-file
    // picker.
    val dialog = FileDialog(null as Frame?, "Choose a background picture", FileDialog.LOAD).apply {
        file = "*.png;*.jpg;*.jpeg"
        // The filter lower-cases each name before checking the extension, so PHOTO.JPG is listed
        // too.
        setFilenameFilter { _, name -> name.lowercase().let { it.endsWith(".png") || it.endsWith(".jpg") || it.endsWith(".jpeg") } }
    }
    // Showing the modal dialog blocks here until the user picks a file or cancels.
    dialog.isVisible = true
    // A null file means the dialog was cancelled; otherwise the chosen directory and file name are
    // joined into the result path.
    return dialog.file?.let { Path.of(dialog.directory, it) }
}
