/*
 * Builds the Play screen of a Compose desktop UI, with a profile list and a discovery panel on the
 * left and an editor for the selected profile on the right. Everything is read from the
 * AppController passed down, and the selected profile is app.settings.profile. Edits go back
 * through app.instances (rename, folder, duplicate, import) or app.settings (memory, Java, JVM
 * arguments, resolution), and dialogs are requested by assigning app.dialog. Drafts for the name,
 * JVM arguments and memory slider are remembered per profile id or stored value, so they reset
 * when that key changes, and they are committed only on Save, the field's action or slider
 * release. Folder and Java pickers are modal Swing JFileChooser dialogs.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talsanix.app.state.AppController
import com.talsanix.app.state.AppDialog
import com.talsanix.app.state.JavaController
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.AdTextField
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.app.ui.components.ChoiceRow
import com.talsanix.app.ui.components.ListRow
import com.talsanix.app.ui.components.PageHeader
import com.talsanix.app.ui.components.Panel
import com.talsanix.app.ui.components.Tag
import com.talsanix.core.model.LaunchProfile

import java.nio.file.Path

import javax.swing.JFileChooser

/**
 * Width/height pairs offered as window sizes; a pair also serves as its own choice value, so the
 * selected entry is found by comparing it with the profile's resolution.
 */
private val RESOLUTIONS = listOf(1280 to 720, 1600 to 900, 1920 to 1080)

/**
 * Memory granularity in MB: the slider is free while dragging, but the value saved on release is
 * rounded to the nearest multiple of this.
 */
private const val STEP = 512

@Composable
fun PlayPage(app: AppController) {

    // Null when no profile exists yet; it drives both the list highlight and whether the editor or
    // a placeholder is shown.
    val profile = app.settings.profile

    Column(Modifier.fillMaxSize().padding(horizontal = Space.page, vertical = Space.xl)) {

        PageHeader(
            title = "Play",
            subtitle = "Profiles keep their own version, loader, memory and Java. " +
                "The selected one is what PLAY starts.",
        ) {
            AdButton("New profile", { app.dialog = AppDialog.NEW_INSTANCE }, style = ButtonStyle.PRIMARY, icon = AdIcons.plus)
        }

        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(Space.l), verticalAlignment = Alignment.Top) {

            Column(Modifier.width(340.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(Space.l)) {

                Panel(title = "Profiles", modifier = Modifier.weight(1f)) {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Keying rows by id keeps each row's identity stable when profiles are
                        // added, removed or reordered.
                        items(app.instances.instances, key = { it.id }) { instance ->
                            ListRow(
                                selected = instance.id == profile?.id,
                                onClick = { app.instances.select(instance.id) },
                            ) {
                                Icon(
                                    AdIcons.cube,
                                    null,
                                    Modifier.size(16.dp),
                                    if (instance.id == profile?.id) AdColors.accent else AdColors.textMuted,
                                )
                                Column(Modifier.weight(1f)) {
                                    Text(instance.name, style = AdType.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(
                                        instance.version.label.ifBlank { "version to be chosen" },
                                        style = AdType.secondary,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    }
                }

                DiscoveryPanel(app)
            }

            Box(Modifier.weight(1f).fillMaxHeight()) {
                if (profile != null) ProfileEditor(app, profile)
                else Text("No profile yet.", style = AdType.secondary)
            }
        }
    }
}

@Composable
private fun ProfileEditor(app: AppController, profile: LaunchProfile) {

    /* scrolls, so the lower panels stay reachable */
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(Space.l),
    ) {

        Panel(title = "Profile") {
            // The draft is keyed by profile id, so selecting another profile discards unsaved
            // typing and reloads that profile's name.
            var name by remember(profile.id) { mutableStateOf(profile.name) }
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.CenterVertically) {
                // The trailing lambda commits through the same rename path as the Save button.
                AdTextField(name, { name = it }, "Name", modifier = Modifier.weight(1f)) {
                    rename(app, profile, name)
                }
                AdButton(
                    "Save", { rename(app, profile, name) },
                    enabled = name.isNotBlank() && name != profile.name,
                )
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Version", style = AdType.secondary)
                    Text(
                        profile.version.label,
                        style = AdType.section,
                    )
                }
                // Version change and Play are both disabled while a play operation is busy.
                AdButton(
                    "Change version",
                    { app.dialog = AppDialog.PICK_VERSION },
                    icon = AdIcons.refresh,
                    enabled = !app.play.isBusy,
                )
                Spacer(Modifier.width(Space.s))
                AdButton(
                    "Play", { app.play.play() },
                    style = ButtonStyle.PRIMARY, icon = AdIcons.playFilled,
                    enabled = !app.play.isBusy,
                )
            }
        }

        Panel(title = "Game folder") {
            Text(profile.gameDir, style = AdType.mono, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Order matters: the shared check runs first, so the shared default folder is never
            // described as the profile's own.
            Text(
                when {
                    app.instances.isShared(profile) -> "The shared default folder."
                    app.instances.ownsFolder(profile) -> "This profile's own folder: worlds, mods and settings stay separate."
                    else -> "Another launcher's folder, used in place. Fireout Client never deletes it."
                },
                style = AdType.secondary,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.Top) {
                AdButton(
                    "Open folder",
                    { openFolder(java.nio.file.Path.of(profile.gameDir)) },
                    icon = AdIcons.folder,
                    compact = true,
                )
                AdButton("Choose another folder…", {
                    // chooseFolder returns null on cancel, in which case the profile is left
                    // unchanged.
                    chooseFolder("Game folder")?.let { app.instances.edit(profile.id) { p -> p.copy(gameDir = it.toString()) } }
                }, compact = true)
            }
        }

        Panel(title = "Memory and Java") {
            MemoryControl(app)
            JavaControl(app, profile)
            // Keyed by profile id like the name draft; arguments are shown space-joined and handed
            // back to settings as one string.
            var jvm by remember(profile.id) { mutableStateOf(profile.jvmArgs.joinToString(" ")) }
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.CenterVertically) {
                AdTextField(jvm, { jvm = it }, "Extra JVM arguments (optional)", Modifier.weight(1f)) {
                    app.settings.setJvmArgs(jvm)
                }
                AdButton(
                    "Save",
                    { app.settings.setJvmArgs(jvm) },
                    enabled = jvm != profile.jvmArgs.joinToString(" "),
                )
            }
        }

        Panel(title = "Window size") {
            // Each option is labelled like "1920×1080"; the click handler receives the chosen pair
            // and stores its two numbers.
            ChoiceRow(RESOLUTIONS.map { it to "${it.first}×${it.second}" }, profile.resolution.width to profile.resolution.height) {
                app.settings.setResolution(it.first, it.second)
            }
        }

        Panel(title = "Manage") {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.Top) {
                AdButton("Duplicate", { app.instances.duplicate(profile.id) }, icon = AdIcons.duplicate)
                /* the shared default folder offers no delete */
                if (!app.instances.isShared(profile))
                    AdButton("Delete…", { app.dialog = AppDialog.DELETE_PROFILE }, style = ButtonStyle.DANGER, icon = AdIcons.trash)
            }
            Text(
                "Duplicate copies the version and settings into a new empty folder. " +
                    "Worlds and mods are not copied.",
                style = AdType.secondary,
            )
        }
    }
}

/**
 * Blank names are ignored and others are trimmed before storing, so "  Alpha " is saved as
 * "Alpha".
 */
internal fun rename(app: AppController, profile: LaunchProfile, name: String) {
    if (name.isNotBlank()) app.instances.edit(profile.id) { it.copy(name = name.trim()) }
}

@Composable
fun MemoryControl(app: AppController) {

    val settings = app.settings
    // Lowest selectable memory in MB (3 GB).
    val floor = 3072
    val ceiling = settings.maxMemoryMb
    // A missing profile or missing value falls back to 4096 MB, then is clamped into the range;
    // coerceIn requires ceiling to be at least floor.
    val current = (settings.profile?.maxMemoryMb ?: 4 * 1024).coerceIn(floor, ceiling)

    // Keyed by the stored value, so when settings change the stored memory, the slider snaps to it
    // and drops any stale draft.
    var draft by remember(current) { mutableStateOf(current.toFloat()) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Memory", style = AdType.body, modifier = Modifier.weight(1f))
        Text(formatMemory(draft.toInt()), style = AdType.title)
    }

    // With no room above the floor only the label is drawn, since the slider needs a non-empty
    // range.
    if (ceiling > floor) {
        Slider(
            value = draft,
            onValueChange = { draft = it },
            valueRange = floor.toFloat()..ceiling.toFloat(),
            onValueChangeFinished = { settings.setMemory(((draft + STEP / 2) / STEP).toInt() * STEP) },
            colors = SliderDefaults.colors(
                thumbColor = AdColors.accent,
                activeTrackColor = AdColors.accent,
                inactiveTrackColor = AdColors.border,
            ),
        )
    }

    // Null when total memory is unknown, in which case only the minimum is stated.
    val total = settings.totalMemoryMb
    Text(
        if (total != null)
            "This PC has ${formatMemory(total.toInt())}. At least 2 GB stays free for Windows."
        else "Minimum 3 GB.",
        style = AdType.secondary,
    )
}

/** Picks the Java of this profile; "Use automatic" clears the choice. */
@Composable
fun JavaControl(app: AppController, profile: LaunchProfile) {

    // Whether the picker list is expanded; it is local to this composition and not keyed by
    // profile.
    var open by remember { mutableStateOf(false) }
    // Runs once when this control enters composition, scanning only if no options have been
    // gathered yet.
    LaunchedEffect(Unit) { if (app.java.options == null) app.java.scan() }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Java", style = AdType.body)
            Text(
                profile.javaPath ?: "Automatic: the right Java for each version is downloaded and used",
                style = AdType.secondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        AdButton("Choose…", { open = !open }, compact = true)
        // The reset button appears only while a specific path is set.
        if (profile.javaPath != null) {
            Spacer(Modifier.width(Space.s))
            AdButton(
                "Use automatic",
                { app.settings.setJavaPath("") },
                style = ButtonStyle.GHOST,
                compact = true,
            )
        }
    }

    if (open) {
        val options = app.java.options
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Null options mean the scan has not finished; an empty list shows no rows, leaving
            // only the browse button.
            if (options == null) Text("Looking for Java on this PC…", style = AdType.secondary)
            options?.forEach { found ->
                ListRow(
                    selected = found.path == profile.javaPath,
                    onClick = { app.settings.setJavaPath(found.path); open = false },
                ) {
                    Icon(AdIcons.cube, null, Modifier.size(16.dp), AdColors.sage)
                    Column(Modifier.weight(1f)) {
                        Text("Java ${found.version}", style = AdType.title)
                        Text(found.path, style = AdType.mono, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Tag(found.source)
                }
            }
            AdButton("Browse for ${JavaController.GAME_JAVA}…", {
                // No file filter is set, so any file can be chosen.
                val dialog = JFileChooser().apply { dialogTitle = "Choose ${JavaController.GAME_JAVA}" }
                // showOpenDialog with a null parent blocks until the dialog closes; on cancel
                // nothing is stored and the list stays open.
                if (dialog.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    app.settings.setJavaPath(dialog.selectedFile.toString()); open = false
                }
            }, style = ButtonStyle.GHOST, compact = true)
        }
    }
}

@Composable
private fun DiscoveryPanel(app: AppController) {
    Panel(
        title = "Existing installations",
        actions = { AdButton("Scan", { app.instances.discover() }, style = ButtonStyle.GHOST, icon = AdIcons.search, compact = true) },
    ) {
        // Null means no scan has been run yet, and an empty list means a scan found nothing; the
        // two get different messages.
        val found = app.instances.discovered
        when {
            found == null -> Text(
                "Find folders from the official launcher, Prism, CurseForge or " +
                    "Modrinth App and play them here without copying.",
                style = AdType.secondary,
            )
            found.isEmpty() -> Text("No other Minecraft folders found on this PC.", style = AdType.secondary)
            else -> found.forEach { install ->
                val alreadyThere = app.instances.instances.any {
                    // Paths are compared after normalize, which is purely syntactic: "a/./b"
                    // matches "a/b", but symlinks and case differences are not resolved.
                    Path.of(it.gameDir).normalize() == install.gameDir.normalize()
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(install.name, style = AdType.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            listOf(
                                install.source,
                                install.version?.label ?: "version unknown",
                                "${install.worlds} worlds",
                                "${install.mods} mods",
                            ).joinToString(" · "),
                            style = AdType.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Installations already backed by a profile get a tag instead of an Add
                    // button, so the same folder is not imported twice from here.
                    if (alreadyThere) Tag("Added")
                    else AdButton("Add", { app.instances.import(install) }, compact = true)
                }
            }
        }
    }
}

/**
 * Opens a modal directory-only picker and returns the chosen folder, or null when the user cancels
 * or the dialog fails.
 */
fun chooseFolder(title: String): Path? {
    val dialog = JFileChooser().apply {
        dialogTitle = title
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
    }
    return if (dialog.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) dialog.selectedFile.toPath() else null
}
