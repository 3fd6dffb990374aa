/*
 * Draws one row of the installed-mods list and sends its buttons to the private click functions
 * above. The row gets all its data and callbacks through the constructor, and invoke lays them out
 * from left to right. Warnings, missing dependencies and pending updates are each looked up by the
 * mod's file path. The click handlers either start a task, call the ModManager or write to a
 * MutableState that the caller observes. These states are message for toggle errors and
 * confirmRemove for removal.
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
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talsanix.app.state.AppController
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.AdIconButton
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.app.ui.components.CoverImage
import com.talsanix.app.ui.components.Tag
import com.talsanix.core.content.ModInfo
import com.talsanix.core.content.ModManager
import com.talsanix.core.content.ModWarning
import com.talsanix.core.modrinth.ProjectVersion

import java.nio.file.Path

/**
 * Starts one task that downloads the missing dependencies of this mod, then reloads.
 */
private fun installedModsDownloadClick(
    app: AppController,
    mod: ModInfo,
    missing: List<String>,
    data: ModsData,
    reload: () -> Unit
) {
    // The task is built and then run at once through its invoke operator. The missing list is
    // handed on unchanged.
    InstallMissingTask(app, mod, missing, data, reload)()
    // Reload runs once, right after the task is started; the task reloads again when it ends.
    reload()
}
/**
 * The task receives the current updates map, or an empty map when it is null. After that,
 * onUpdates gets a new map without this mod's path. For example, {a.jar→v2, b.jar→v3} becomes
 * {b.jar→v3} after updating a.jar. The map passed in is not modified.
 */
private fun installedModsUpdateClick(
    app: AppController,
    mod: ModInfo,
    newVersion: ProjectVersion,
    onUpdates: (Map<Path, ProjectVersion>) -> Unit,
    updates: Map<Path, ProjectVersion>?
) {
    UpdateModTask(app, mod, newVersion, onUpdates, updates ?: emptyMap())()
    // Drop this mod from the pending updates.
    onUpdates((updates ?: emptyMap()) - mod.file)
}
/**
 * The enable argument is the switch's requested new state, not mod.enabled. Because also runs
 * before onFailure, the reload is triggered before the failure message is written.
 */
private fun installedModsToggleClick(
    enable: Boolean,
    reload: () -> Unit,
    manager: ModManager,
    mod: ModInfo,
    message: MutableState<Pair<String, Boolean>?>
) {
    // The list is reloaded whether the toggle succeeded or threw, so the switch always reflects
    // the manager's actual state. A failure is shown as an error message, falling back to a fixed
    // text when the exception has no message.
    runCatching { if (enable) manager.enable(mod) else manager.disable(mod) }
        .also { reload() }
        .onFailure { message.value = (it.message ?: "Toggle failed.") to true }
}
/**
 * No file is touched here. The mod is only recorded as awaiting confirmation, and it replaces any
 * mod that was pending before.
 */
private fun installedModsRemoveClick(mod: ModInfo, confirmRemove: MutableState<ModInfo?>) {
    confirmRemove.value = mod
}

/**
 * Row body for a single installed mod: icon, name with tags, description and
 * warnings, optional dependency / update actions, size, enable switch and
 * remove button.
 */
internal class InstalledModsRowContent(
    private val data: ModsData,
    private val mod: ModInfo,
    private val updates: Map<Path, ProjectVersion>?,
    private val icon: State<ImageBitmap?>,
    private val warningsByFile: Map<Path, List<ModWarning>>,
    private val loader: String?,
    private val app: AppController,
    private val reload: () -> Unit,
    private val onUpdates: (Map<Path, ProjectVersion>) -> Unit,
    private val manager: ModManager,
    private val message: MutableState<Pair<String, Boolean>?>,
    private val confirmRemove: MutableState<ModInfo?>,
)
{
    /**
     * Reading icon.value during composition makes the row recompose once the bitmap arrives.
     */
    @Composable
    operator fun invoke(panel: ColumnScope) {
        // The middle Column has weight(1f), so it takes all the leftover width. This keeps the
        // buttons, size, switch and trash icon pinned to the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Icon
            Box(
                Modifier
                    .size(40.dp)
                    .clip(AdShapes.control)
                    .background(AdColors.surfaceRaised),
                contentAlignment = Alignment.Center,
            ) {
                // CoverImage returns Unit, so let gives a non-null result. The elvis fallback icon
                // is therefore drawn only when no bitmap has loaded yet.
                icon.value?.let { bmp ->
                    CoverImage(bmp)
                } ?: Icon(
                    AdIcons.cube,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = AdColors.textMuted,
                )
            }
            Spacer(Modifier.width(Space.m))

            // Name + tags + description + warnings
            Column(Modifier.weight(1f)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A disabled mod's name is muted. The name is limited to one ellipsized line
                    // so a long name cannot wrap the tags below it.
                    Text(
                        mod.name,
                        style = AdType.title.copy(
                            color = if (mod.enabled) AdColors.text else AdColors.textMuted,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A blank version string produces no tag rather than an empty one.
                    if (mod.version.isNotBlank()) Tag(mod.version)
                    Tag(mod.loader.label)
                    if (!mod.enabled) {
                        Tag("Disabled", color = AdColors.copper)
                    }
                }

                // An empty description falls back to the file name. For example, a mod at
                // mods/foo.jar with a blank description shows "foo.jar".
                val desc = mod.description.ifBlank { mod.file.fileName.toString() }
                Text(
                    desc,
                    style = AdType.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )

                // A file with no entry draws nothing. Each warning gets its own line with no
                // maxLines, so long warnings wrap instead of being cut off.
                warningsByFile[mod.file]?.forEach { w ->
                    Text(
                        "⚠ ${w.text}",
                        style = AdType.secondary.copy(color = AdColors.errorText),
                    )
                }
            }

            // Missing-dependencies action
            data.missing[mod.file]?.let { missing ->
                AdButton(
                    label = "Download dependencies",
                    onClick = {
                        installedModsDownloadClick(app, mod, missing, data, reload)
                    },
                    style = ButtonStyle.PRIMARY,
                    icon = AdIcons.download,
                    enabled = loader != null,
                    compact = true,
                )
                // The dependency button and this spacer are inside the let, so both appear only
                // when data.missing has an entry for this file. No gap is left otherwise. The
                // button stays disabled while loader is null.
                Spacer(Modifier.width(Space.s))
            }

            // Update-available action
            updates?.get(mod.file)?.let { newVersion ->
                AdButton(
                    label = "Update to ${newVersion.number}",
                    onClick = {
                        installedModsUpdateClick(app, mod, newVersion, onUpdates, updates)
                    },
                    style = ButtonStyle.PRIMARY,
                    icon = AdIcons.download,
                    compact = true,
                )
                // The update button and its spacer appear only when the updates map is non-null
                // and holds a version for this path. The click passes along the same map captured
                // in the constructor.
                Spacer(Modifier.width(Space.s))
            }

            // Size
            Text(
                formatBytes(mod.sizeBytes),
                style = AdType.mono,
                modifier = Modifier.padding(end = Space.s),
            )

            // Enable / disable switch
            Switch(
                checked = mod.enabled,
                onCheckedChange = { enable ->
                    installedModsToggleClick(enable, reload, manager, mod, message)
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = AdColors.accent,
                    checkedTrackColor = AdColors.accent,
                ),
            )

            // Remove
            AdIconButton(
                icon = AdIcons.trash,
                contentDescription = "Remove ${mod.name}",
                onClick = {
                    installedModsRemoveClick(mod, confirmRemove)
                },
            )
        }
    }
}
