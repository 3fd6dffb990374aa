/*
 * Shows modpacks from a Modrinth/CurseForge toggle; the CurseForge side is only a note, and the
 * Modrinth side is a browser of modpack projects sorted by follows. The selected ProjectHit is
 * held in ModpacksPage and shared with the browser and the details view. When the page is at least
 * WIDE_LAYOUT wide, the details appear beside the browser; otherwise only the browser is shown.
 * ModpackDetails loads project details and versions on the IO dispatcher, then lets the user pick
 * a version and a target folder. install then queues a task that runs ModpacksInstallAction and
 * opens the Play page when it succeeds.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import com.talsanix.app.state.Page
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.AdIconButton
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.app.ui.components.ChoiceRow
import com.talsanix.app.ui.components.ListRow
import com.talsanix.app.ui.components.PageHeader
import com.talsanix.app.ui.components.Panel
import com.talsanix.app.ui.components.SwitchContent
import com.talsanix.app.ui.components.Tag
import com.talsanix.app.ui.components.TaskButton
import com.talsanix.app.ui.components.rememberUrlImage
import com.talsanix.core.modrinth.ProjectDetails
import com.talsanix.core.modrinth.ProjectHit
import com.talsanix.core.modrinth.ProjectType
import com.talsanix.core.modrinth.ProjectVersion
import com.talsanix.core.modrinth.SortIndex
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val ART_PX = 900

/**
 * Only this many versions, taken from the front of the fetched list, are listed and considered for
 * the default choice.
 */
private const val MAX_VERSIONS = 8

/** Width above which the card grid yields to the side-by-side details panel. */
internal val WIDE_LAYOUT = 1100.dp

/**
 * Source and selection live in remember, so they survive recomposition but reset when this page
 * leaves the composition.
 */
@Composable
fun ModpacksPage(app: AppController) {
    var source by remember { mutableStateOf(Source.MODRINTH) }
    var selected by remember { mutableStateOf<ProjectHit?>(null) }

    Column(Modifier.fillMaxSize().padding(horizontal = Space.page, vertical = Space.xl)) {
        PageHeader(
            "Modpacks",
            "Curated collections of mods, installed into their own profile so nothing else is affected.",
        ) {
            ChoiceRow(
                Source.entries.map { it to it.label },
                source,
                { source = it },
            )
        }

        SwitchContent(source, Modifier.fillMaxSize()) { src ->
            Column(Modifier.fillMaxSize()) {
                if (src == Source.CURSEFORGE) {
                    Panel(title = "CurseForge") { curseForgeNote() }
                } else {
                    BoxWithConstraints(Modifier.fillMaxSize()) {
                        // A local copy is needed because a delegated state property can't be
                        // smart-cast to non-null.
                        val sel = selected
                        // Both conditions must hold; on a narrow window a selection stays set but
                        // is hidden, and it reappears in the side panel if the window is widened
                        // again.
                        if (maxWidth >= WIDE_LAYOUT && sel != null) {
                            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(Space.xl)) {
                                modpackBrowser(app, selected, { selected = it }, Modifier.weight(1f))
                                Box(Modifier.width(440.dp).fillMaxHeight()) {
                                    // Closing clears the selection, which drops back to the
                                    // full-width browser.
                                    ModpackDetails(app, sel) { selected = null }
                                }
                            }
                        } else {
                            modpackBrowser(app, selected, { selected = it }, Modifier.fillMaxSize())
                        }
                    }
                }
            }
        }
    }
}

/** View for one modpack: big art, description, version picker, install. */
@Composable
internal fun ModpackDetails(app: AppController, hit: ProjectHit, onClose: () -> Unit) {
    // Null means still loading; runCatching turns a failed request into a failed Result, so the UI
    // shows the error instead of the coroutine throwing.
    val details by produceState<Result<ProjectDetails>?>(null, hit.id) {
        value = withContext(Dispatchers.IO) { runCatching { app.services.modrinth.projectDetails(hit.id) } }
    }
    val versions by produceState<Result<List<ProjectVersion>>?>(null, hit.id) {
        value = withContext(Dispatchers.IO) { runCatching { app.services.modrinth.versionsFor(hit.id) } }
    }
    // Keyed on hit.id, so picking another pack resets the chosen version and custom folder.
    var chosen by remember(hit.id) { mutableStateOf<ProjectVersion?>(null) }
    var folder by remember(hit.id) { mutableStateOf<Path?>(null) } // null → instance default

    // Falls back to the icon when the project has no image URL.
    val art by rememberUrlImage(hit.imageUrl ?: hit.iconUrl, ART_PX)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(Space.m),
    ) {
        // Art with the close button overlaid.
        Box(
            Modifier.fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(AdShapes.card)
                .background(AdColors.surfaceRaised),
        ) {
            // While the image is loading, or if it fails, only the raised surface background shows
            // behind the close button.
            art?.let { Image(it, hit.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            AdIconButton(
                AdIcons.close, "Close details", onClose,
                modifier = Modifier.align(Alignment.TopEnd)
                    .padding(Space.s).background(AdColors.scrim, AdShapes.control),
                tint = AdColors.text,
            )
        }

        Text(hit.title, style = AdType.pageTitle)
        Text(
            "by ${hit.author} · ↓ ${compact(hit.downloads)} downloads · ${compact(hit.follows)} followers",
            style = AdType.secondary,
        )
        Text(hit.description, style = AdType.body)

        // Tags and the link appear only after details load successfully; loading and failure both
        // render nothing here.
        details?.getOrNull()?.let { d ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Only the first letter is upper-cased, e.g. "fabric" becomes "Fabric".
                d.loaders.forEach { Tag(it.replaceFirstChar(Char::uppercase)) }
                d.license?.let { Tag("License: $it") }
            }
            AdButton(
                "Open on modrinth.com",
                onClick = { browse(d.pageUrl) },
                style = ButtonStyle.GHOST, icon = AdIcons.external, compact = true,
            )
        }

        // Version picker first, then where to install what was picked.
        Panel(title = "Version") {
            when (val v = versions) {
                null -> Text("Loading versions…", style = AdType.secondary)
                else -> v.onFailure { e ->
                    Text("Couldn't load versions: ${e.message}", style = AdType.secondary.copy(color = AdColors.errorText))
                }.onSuccess { list ->
                    val shown = list.take(MAX_VERSIONS)
                    // The default is picked during composition the first time the list arrives:
                    // the first "release" among the shown entries, else the first entry. For
                    // example, [beta 2.0, release 1.9] picks 1.9. An empty list leaves it null,
                    // which keeps the install button disabled.
                    if (chosen == null) {
                        chosen = shown.firstOrNull { it.type == "release" } ?: shown.firstOrNull()
                    }
                    shown.forEach { version ->
                        ListRow(
                            selected = chosen?.id == version.id,
                            onClick = { chosen = version },
                        ) { Text(versionLabel(version), style = AdType.bodyStrong) }
                    }
                }
            }
        }

        Panel(title = "Install location") {
            // Computed once per pack and reused, so the path shown here is the same one passed to
            // install when no folder is chosen.
            val defaultDir = remember(hit.id) { app.instances.newFolder(hit.title) }
            val target = folder ?: defaultDir
            Text(target.toString(), style = AdType.mono, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.Top) {
                AdButton(
                    "Choose folder…",
                    onClick = { chooseFolder("Install location for \"${hit.title}\"")?.let { folder = it } },
                    compact = true,
                )
                // Offered only when a custom folder overrides the default.
                if (folder != null) {
                    AdButton("Use default", onClick = { folder = null }, style = ButtonStyle.GHOST, compact = true)
                }
            }

            // A local copy lets the non-null branch pass a ProjectVersion without a cast.
            val version = chosen
            if (version == null) {
                AdButton("Pick a version to install", onClick = {}, enabled = false,
                    modifier = Modifier.fillMaxWidth(), icon = AdIcons.download)
            } else {
                TaskButton(
                    app,
                    "Installing ${hit.title}",
                    "Install ${hit.title}",
                    {
                        // The folder is read when the action runs, so the latest choice is used,
                        // not the value from an earlier recomposition.
                        install(app, hit, version, folder ?: defaultDir)
                    },
                    "Installed: it's in Play",
                    compact = false,
                )
            }
            Text(
                "A new profile is created for this modpack. Your other profiles and worlds aren't touched.",
                style = AdType.secondary,
            )
        }
    }
}

/**
 * Queues the install as a background task with the same title TaskButton shows. On success it
 * navigates to Play; on failure the user stays on this page.
 */
private fun install(
    app: AppController,
    hit: ProjectHit,
    version: ProjectVersion,
    dir: Path,
) {
    // The task body calls ModpacksInstallAction with the destination, version, controller and hit,
    // then invokes it with the task's own argument.
    app.tasks.run("Installing ${hit.title}", onDone = { ok ->
        if (ok) {
            app.navigate(Page.PLAY)
        }
    }) { ModpacksInstallAction(dir, version, app, hit)(it) }
}

/** The Modrinth modpack browser; "Details" and a click on a card select the pack. */
@Composable
private fun modpackBrowser(app: AppController, selected: ProjectHit?, onSelect: (ProjectHit) -> Unit, modifier: Modifier) {
    // Restricts the shared Modrinth browser to modpacks sorted by follows; both a card click and
    // the Details button go through onSelect. The button for the selected pack is drawn as
    // primary.
    ModrinthBrowser(app, ProjectType.MODPACK, null, null, modifier, SortIndex.FOLLOWS, onSelect) { hit ->
        AdButton(
            "Details", { onSelect(hit) },
            style = if (selected?.id == hit.id) ButtonStyle.PRIMARY else ButtonStyle.SECONDARY, compact = true,
        )
    }
}

@Composable
private fun curseForgeNote() {
    // Shown instead of a browser whenever the CurseForge source is chosen.
    Text(
        "CurseForge modpacks can't be browsed here. Install them with the CurseForge app, then add them on " +
            "the Play page under Existing installations.",
        style = AdType.secondary,
    )
}

/** The version's name, first game version and first loader, e.g. "1.0.0 · 1.21.1 · fabric". */
private fun versionLabel(v: ProjectVersion): String =
    listOfNotNull(v.name.ifBlank { v.number }, v.gameVersions.firstOrNull(), v.loaders.firstOrNull()).joinToString(" · ")
