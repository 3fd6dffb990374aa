/*
 * Compose pages that list, add and remove resource packs and shader packs for the selected
 * profile, plus a removal confirmation bar, a native file picker and a name-based tile colour
 * helper. Each page returns early without a profile, keeps a pack manager keyed on the game
 * directory, and holds the tab, a reload counter, a status message and the pack awaiting removal
 * as state handed down to its content composables. Pack lists load on the IO dispatcher through
 * produceState and start as null until the first read finishes. The shaders page detects the
 * shader loader first, and its pack list is re-read whenever the detected loader changes.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.talsanix.app.state.AppController
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.app.ui.components.Panel
import com.talsanix.app.ui.components.PageHeader
import com.talsanix.app.ui.components.SwitchContent
import com.talsanix.core.content.ResourcePack
import com.talsanix.core.content.ResourcePackManager
import com.talsanix.core.content.ShaderLoader
import com.talsanix.core.content.ShaderPack
import com.talsanix.core.content.ShaderPackManager
import java.awt.FileDialog
import java.awt.Frame
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val ICON = 112

/**
 * Opens a load dialog with no parent frame and waits until the user closes it, then returns the
 * chosen file as a Path, or null on cancel.
 */
fun pickFile(title: String, pattern: String): Path? {
    // Setting file prefills the name field with the pattern, for example "*.zip".
    val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD).apply { file = pattern }
    dialog.isVisible = true
    // A cancelled dialog leaves file null.
    val picked = dialog.file ?: return null
    // The dialog reports folder and file name separately, so they are joined here.
    return Path.of(dialog.directory, picked)
}

/** Confirmation bar shown before removing a pack. */
@Composable
internal fun RemoveBar(name: String, onConfirm: () -> Unit, onCancel: () -> Unit) {
    // The caller's callbacks decide what Remove and Cancel do, typically performing the removal or
    // clearing the pending pack.
    Panel {
        Text("Remove $name? It will be moved to the $TRASH_NAME.", style = AdType.body)
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.Top) {
            AdButton("Remove", onConfirm, style = ButtonStyle.DANGER, compact = true)
            AdButton("Cancel", onCancel, style = ButtonStyle.GHOST, compact = true)
        }
    }
    // Keeps a gap between the bar and whatever follows it.
    Spacer(Modifier.size(Space.s))
}

/** Resource packs page for the selected profile. */
@Composable
fun ResourcePacksPage(app: AppController) {
    // Without a selected profile the page renders nothing.
    val profile = app.settings.profile ?: return
    val gameDir = Path.of(profile.gameDir)
    // The manager is rebuilt only when the game directory changes, so tab switches and reloads
    // reuse it.
    val manager = remember(gameDir) {
        ResourcePackManager(gameDir.resolve("resourcepacks"), gameDir.resolve("options.txt"))
    }
    val tab = remember { mutableStateOf(ContentTab.INSTALLED) }
    // Incrementing this counter, for example from 0 to 1, changes a produceState key and forces
    // the list to be re-read.
    val reload = remember { mutableStateOf(0) }
    // Holds message text with a flag, or null when no message is shown.
    val message = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Null unless a pack is awaiting removal confirmation.
    val confirmRemove = remember { mutableStateOf<ResourcePack?>(null) }

    // A change to the game directory, the task revision or the reload counter cancels the running
    // read and starts a new one; the directory read runs on IO so it stays off the UI thread.
    val packs = produceState<List<ResourcePack>?>(
        null, gameDir, app.tasks.revision, reload.value,
    ) { value = withContext(Dispatchers.IO) { manager.list() } }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = Space.page, vertical = Space.xl),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        PageHeader(
            title = "Resource Packs",
            subtitle = "${profile.name} · ${profile.version.label}",
        ) { ResourcePacksHeaderContent(tab) }

        SwitchContent(tab.value, Modifier.fillMaxSize()) {
            ResourcePacksSwitchContent(
                it, app, profile, gameDir, tab, manager, message, reload, confirmRemove, packs,
            )
        }
    }
}

/** Shaders page; shows a gate card while no Iris or OptiFine loader is present. */
@Composable
fun ShadersPage(app: AppController) {
    val profile = app.settings.profile ?: return
    val gameDir = Path.of(profile.gameDir)
    val manager = remember(gameDir) { ShaderPackManager(gameDir) }
    val tab = remember { mutableStateOf(ContentTab.INSTALLED) }
    val reload = remember { mutableStateOf(0) }
    val message = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val confirmRemove = remember { mutableStateOf<ShaderPack?>(null) }

    // Re-detected when the game dir, version or task revision changes.
    val shaderLoader = produceState(ShaderLoader.NONE, gameDir, profile.version, app.tasks.revision) {
        value = withContext(Dispatchers.IO) {
            detectShaderLoader(profile, gameDir)
        }
    }
    // The detected loader is a key, so the first read runs with NONE and a second read follows
    // once detection finds Iris or OptiFine.
    val packs = produceState<List<ShaderPack>?>(
        null, gameDir, shaderLoader.value, app.tasks.revision, reload.value,
    ) { value = withContext(Dispatchers.IO) { manager.list(shaderLoader.value) } }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = Space.page, vertical = Space.xl),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        PageHeader(
            title = "Shaders",
            subtitle = "${profile.name} · ${profile.version.label} · Shader loader: ${shaderLoader.value.label}",
        ) { ShadersHeaderContent(tab) }

        // The shader-mods gate card, shown whenever no loader is present.
        if (shaderLoader.value == ShaderLoader.NONE) {
            // The gate card appears above the tabs and does not hide them.
            Panel(title = "Shaders need Iris or OptiFine") {
                ShadersNeedHelp(profile, app, gameDir)
            }
            Spacer(Modifier.size(Space.l))
        }

        SwitchContent(tab.value, Modifier.fillMaxSize()) {
            // The call returns content that is invoked with the switch receiver and the current
            // tab.
            ShadersPageContent(
                app, profile, gameDir, packs, shaderLoader, manager, reload, tab, message,
                confirmRemove,
            )(this, it)
        }
    }
}

/**
 * Picks two dark colours from the name's hash, so the same name always gets the same colours.
 */
internal fun tileColors(name: String): List<Color> {
    val h = name.hashCode()
    // Masking keeps the low 8 bits in 0 to 255 even for negative hashes; a low byte of 128 gives a
    // hue of about 180.7 degrees.
    val hue = ((h and 0xff) / 255f) * 360f
    // The second hue is shifted 40 degrees and wraps, so a hue of 340 becomes 20.
    return listOf(Color.hsv(hue, 0.35f, 0.32f), Color.hsv((hue + 40f) % 360f, 0.45f, 0.18f))
}
