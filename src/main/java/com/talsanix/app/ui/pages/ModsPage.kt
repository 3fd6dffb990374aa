/*
 * Draws the mods page for the active profile: the mods installed in its game folder, and a tab for
 * finding new mods. ModsPage builds a ModManager for the profile's mods subfolder and scans it on
 * the IO dispatcher through produceState. It also keeps update results in state tied to the game
 * folder, then hands everything to ModsSwitchContent for whichever tab is selected. InstalledMods
 * filters the scanned list by search text and filter chip, and starts imports, removals, update
 * checks and Fabric API installs. Each action that changes files calls reload, which bumps the
 * counter that restarts the scan. addedMessage compares an imported jar's minecraft dependency
 * with the profile's version.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talsanix.app.state.AppController
import com.talsanix.app.state.AppDialog
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.AdTextField
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.app.ui.components.ChoiceRow
import com.talsanix.app.ui.components.EmptyState
import com.talsanix.app.ui.components.PageHeader
import com.talsanix.app.ui.components.Panel
import com.talsanix.app.ui.components.SwitchContent
import com.talsanix.core.content.FabricApi
import com.talsanix.core.content.ModInfo
import com.talsanix.core.content.ModManager
import com.talsanix.core.content.ModWarning
import com.talsanix.core.content.VersionRange
import com.talsanix.core.modrinth.ModrinthClient
import com.talsanix.core.modrinth.ProjectVersion
import java.awt.FileDialog
import java.awt.Frame
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val ICON = 80

@Composable
fun ModsPage(app: AppController) {
    // With no profile selected, nothing is drawn; every value below depends on it.
    val profile = app.settings.profile ?: return
    val choice = profile.version
    val manager =
        remember(profile.gameDir) { ModManager(Path.of(profile.gameDir).resolve("mods")) }
    // The state object itself is kept, not just the delegated var, so it can be passed down to
    // ModsSwitchContent.
    val tabState = remember { mutableStateOf(ContentTab.INSTALLED) }
    var tab by tabState
    // The counter's value matters only as a produceState key; any change to it forces a rescan.
    val reload = remember { mutableStateOf(0) }
    // The scan reruns whenever the game folder, the version choice, app.tasks.revision or the
    // reload counter changes. It starts as null, which InstalledMods shows as "Reading mods…". The
    // file listing, warnings and missing dependencies are read on the IO dispatcher.
    val data = produceState<ModsData?>(null, profile.gameDir, choice, app.tasks.revision, reload.value) {
        // produceState does not reset value on a key change, so the previous scan stays on screen
        // until this one finishes and replaces it.
        value = withContext(Dispatchers.IO) { ModsDataLoader(manager, choice)(this) }
    }
    // Reset to null when the game folder changes, so results from one folder never mark mods in
    // another; null also means no check has run.
    val updates = remember(profile.gameDir) {
        mutableStateOf<Map<Path, ProjectVersion>?>(null)
    }
    // Null when the profile's loader can't load mods.
    val modrinthLoader = ModrinthClient.loaderName(choice.loader)

    Column(Modifier.fillMaxSize().padding(horizontal = Space.page, vertical = Space.xl)) {
        PageHeader(
            "Mods",
            "${profile.name} · ${choice.label}",
        ) {
            ChoiceRow(
                listOf(ContentTab.INSTALLED to "Installed", ContentTab.BROWSE to "Find mods"),
                tab,
                { tab = it },
            )
        }
        // The notice sits above the tabs instead of replacing them; the Browse buttons further
        // down are disabled through the same null loader.
        if (modrinthLoader == null) {
            InlineNotice(
                "${choice.loader.label} profiles can't load mods. Choose a Fabric, Forge or " +
                    "NeoForge version to use mods.",
                error = false,
            )
            Spacer(Modifier.size(Space.s))
            AdButton("Change version", { app.dialog = AppDialog.PICK_VERSION }, compact = true)
            Spacer(Modifier.size(Space.l))
        }

        SwitchContent(tab, Modifier.fillMaxSize()) { current ->
            ModsSwitchContent(app, manager, choice, modrinthLoader, updates, data, tabState, reload, profile)(this, current)
        }
    }
}

@Composable
internal fun InstalledMods(
    app: AppController,
    manager: ModManager,
    data: ModsData?,
    updates: Map<Path, ProjectVersion>?,
    minecraft: String,
    loader: String?,
    onUpdates: (Map<Path, ProjectVersion>) -> Unit,
    onBrowse: () -> Unit,
    reload: () -> Unit,
) {
    var query by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf(ModFilter.ALL) }
    // Kept as a state object so each row can open this confirmation through
    // InstalledModsItemContent.
    val confirmState = remember { mutableStateOf<ModInfo?>(null) }
    var confirmRemove by confirmState
    // The Boolean is the error flag: true shows the text as an error.
    val messageState = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var message by messageState
    // Returns after the state above is remembered, so the hooks keep the same order on every
    // composition.
    val profileDir = app.settings.profile?.gameDir ?: return

    Row(
        horizontalArrangement = Arrangement.spacedBy(Space.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AdTextField(
            query,
            { query = it },
            "Search installed mods",
            modifier = Modifier.weight(1f),
        )
        AdButton(
            "Browse mods",
            onBrowse,
            style = ButtonStyle.PRIMARY,
            icon = AdIcons.search,
            enabled = loader != null,
        )
        AdButton(
            "Add mod file…",
            onClick = {
                val dialog =
                    FileDialog(null as Frame?, "Choose a mod (.jar)", FileDialog.LOAD).apply {
                        file = "*.jar"
                        isVisible = true
                    }
                val name = dialog.file ?: return@AdButton
                val result = runCatching { manager.import(Path.of(dialog.directory, name)) }
                message = result.fold(
                    onSuccess = { addedMessage(manager, it, minecraft) },
                    onFailure = { (it.message ?: "Couldn't add that file") to true },
                )
                reload()
            },
            icon = AdIcons.plus,
        )
        AdButton(
            "Check for updates",
            onClick = {
                val currentLoader = loader ?: return@AdButton
                val currentMods = data?.mods ?: emptyList()
                app.tasks.run("Checking mod updates") {
                    CheckModUpdates(currentMods, app, currentLoader, minecraft, onUpdates)(it)
                }
            },
            icon = AdIcons.refresh,
            enabled = loader != null && data?.mods?.isNotEmpty() == true,
        )
        // Remembering the lambda per folder hands the button the same instance on each
        // recomposition.
        val openModsFolder = remember(profileDir) {
            { openFolder(Path.of(profileDir).resolve("mods")) }
        }
        AdButton(
            "Open folder",
            openModsFolder,
            style = ButtonStyle.GHOST,
            icon = AdIcons.folder,
        )
    }
    Spacer(Modifier.size(Space.s))
    ChoiceRow(
        ModFilter.entries.map { it to it.label },
        filter,
        { filter = it },
    )
    Spacer(Modifier.size(Space.s))
    message?.let { (text, error) -> InlineNotice(text, error) }
    confirmRemove?.let { mod ->
        Panel {
            Text("Remove ${mod.name}? It will be moved to the $TRASH_NAME.", style = AdType.body)
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.s),
            ) {
                AdButton(
                    "Remove",
                    {
                        // A failed remove shows an error and skips reload; the panel closes in
                        // both cases.
                        runCatching { manager.remove(mod.file) }
                            .onSuccess {
                                message = "Moved ${mod.name} to the $TRASH_NAME." to false
                                reload()
                            }
                            .onFailure { message = (it.message ?: "Couldn't remove that mod") to true }
                        confirmRemove = null
                    },
                    style = ButtonStyle.DANGER,
                    compact = true,
                )
                AdButton("Cancel", { confirmRemove = null }, style = ButtonStyle.GHOST, compact = true)
            }
        }
        Spacer(Modifier.size(Space.s))
    }
    // Until the first scan finishes, only the toolbar, chips and notices above are shown.
    if (data == null) {
        Text("Reading mods…", style = AdType.secondary)
        return
    }

    // Offer to add Fabric API when Fabric mods need it and it isn't installed.
    val current = app.settings.profile?.version
    // Shown only when the loader name is exactly "fabric" and FabricApi.missing reports the
    // dependency absent from the scanned mods.
    if (loader == "fabric" && current != null && FabricApi.missing(data.mods)) {
        InlineNotice(
            "Some of your mods need Fabric API. PLAY adds it for ${current.minecraft}, or add it now.",
            error = false,
        )
        Spacer(Modifier.size(Space.s))
        AdButton(
            "Add Fabric API",
            { app.tasks.run("Adding Fabric API") { InstallFabricApi(profileDir, current, app, reload)(it) } },
            icon = AdIcons.plus,
            compact = true,
        )
        Spacer(Modifier.size(Space.s))
    }

    // groupBy leaves out files with no warnings, so containsKey below means at least one warning.
    val warnings = data.warnings.groupBy { it.modFile }
    // Both conditions must hold: a blank query passes every mod, otherwise the name or id must
    // contain it ignoring case. For example, "sod" with ENABLED keeps an enabled mod named
    // "Sodium".
    val visible = data.mods.filter { mod ->
        (query.isBlank() || mod.name.contains(query, true) || mod.id.contains(query, true)) &&
            when (filter) {
                ModFilter.ALL -> true
                ModFilter.ENABLED -> mod.enabled
                ModFilter.DISABLED -> !mod.enabled
                ModFilter.WARNINGS -> warnings.containsKey(mod.file)
                // Before any update check, updates is null and this yields false, so the chip
                // shows nothing.
                ModFilter.UPDATES -> updates?.containsKey(mod.file) == true
            }
    }
    // These counts come from the whole list, not the filtered one; the warnings figure counts
    // warnings, so one mod with two warnings adds 2.
    Text(
        "${data.mods.size} installed · ${data.mods.count { it.enabled }} enabled · " +
            "${data.warnings.size} warnings",
        style = AdType.secondary,
    )
    Spacer(Modifier.size(Space.s))
    // The text tells an empty folder apart from a search or filter that matches nothing; the
    // Browse button appears only for an empty folder with a usable loader.
    if (visible.isEmpty()) {
        EmptyState(
            AdIcons.mods,
            if (data.mods.isEmpty()) "No mods yet" else "No mods match",
            if (data.mods.isEmpty()) {
                "Find mods on Modrinth, or add a .jar file you already have."
            } else {
                "Try another search or filter."
            },
        ) {
            if (data.mods.isEmpty() && loader != null) {
                AdButton("Browse mods", onBrowse, style = ButtonStyle.PRIMARY, icon = AdIcons.search)
            }
        }
        return
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(Space.s)) {
        // Rows are keyed by the file path string, so a row keeps its state while the filter
        // changes the list around it.
        items(visible.size, key = { visible[it].file.toString() }) {
            InstalledModsItemContent(visible, manager, data, updates, warnings, loader, app, reload, onUpdates,
                messageState, confirmState)(this, it)
        }
    }
}

/**
 * Returns a message and an error flag for a freshly imported jar. Only an explicit mismatch is
 * flagged as an error; a failed read or no minecraft entry falls through to a plain "Added"
 * message.
 */
private fun addedMessage(
    manager: ModManager,
    file: Path,
    minecraft: String,
): Pair<String, Boolean> {
    // A read failure, or a value that isn't a String failing the cast, is caught by runCatching
    // and gives null.
    val required = runCatching { manager.read(file).depends["minecraft"] as String? }.getOrNull()
    val matches = required?.let { VersionRange.matches(it, minecraft) }
    // matches is null when there was no requirement, so only a definite false from
    // VersionRange.matches produces the warning.
    return if (matches == false) {
        "${file.fileName} is made for Minecraft $required, not $minecraft. It waits until you play that version." to true
    } else {
        "Added ${file.fileName}" to false
    }
}
