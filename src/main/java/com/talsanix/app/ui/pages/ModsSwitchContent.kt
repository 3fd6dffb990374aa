/*
 * Renders the mods page body for the selected tab. The installed tab gets the loaded data and
 * update map, plus callbacks that write shared state instead of acting directly. The browse tab
 * shows the Modrinth mod browser only when a loader name is present, marking each result as
 * installed, reinstallable, or tied to a tracked install task.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.talsanix.app.state.AppController
import com.talsanix.app.state.TaskStatus
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.app.ui.components.Tag
import com.talsanix.app.ui.components.TaskButton
import com.talsanix.core.content.ModManager
import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.modrinth.ProjectType
import com.talsanix.core.modrinth.ProjectVersion
import java.nio.file.Path

internal class ModsSwitchContent(
    private val app: AppController,
    private val manager: ModManager,
    private val choice: VersionChoice,
    private val modrinthLoader: String?,
    private val updates: MutableState<Map<Path, ProjectVersion>?>,
    private val data: State<ModsData?>,
    private val tab: MutableState<ContentTab>,
    private val reload: MutableState<Int>,
    private val profile: LaunchProfile,
) {
    @Composable
    operator fun invoke(switchContent: ColumnScope, current: ContentTab) {
        // Any tab other than INSTALLED and BROWSE falls to the empty branch.
        when (current) {
            // The lambdas in order replace the updates map, switch to the browse tab, and
            // increment reload for whoever watches that counter.
            ContentTab.INSTALLED -> InstalledMods(app, manager, data.value, updates.value, choice.minecraft, modrinthLoader, { updates.value = it }, { tab.value = ContentTab.BROWSE }, { reload.value++ })
            // Without a Modrinth loader name the browse tab renders nothing.
            ContentTab.BROWSE -> if (modrinthLoader != null) {
                ModrinthBrowser(app, ProjectType.MOD, choice.minecraft, modrinthLoader, Modifier.fillMaxSize()) { hit ->
                    // A project counts as installed when its slug or (case-insensitively) its title matches a local mod
                    val installed = data.value?.mods?.any { it.id == hit.slug || it.name.equals(hit.title, ignoreCase = true) } == true
                    // The title names the profile, so an install into another profile doesn't show here as done.
                    val title = "Installing ${hit.title} for ${profile.name}"
                    // Built for every result row, installing into the profile's game directory.
                    val install = ModsInstallTask(app, hit, choice, Path.of(profile.gameDir), title)
                    // A matching local mod wins over any task state, so the tag shows even when a
                    // task with this title is recorded.
                    when {
                        installed -> Tag("Installed")
                        // Removed after its install: Install again, not the finished task's pill.
                        app.tasks.status[title]?.state == TaskStatus.State.DONE ->
                            AdButton("Install", install, style = ButtonStyle.PRIMARY, icon = AdIcons.download, compact = true)
                        else -> TaskButton(app, title, "Install", install)
                    }
                }
            }
            else -> Unit
        }
    }
}
