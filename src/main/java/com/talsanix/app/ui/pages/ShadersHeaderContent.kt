/*
 * Header controls for the shaders page. One is a two-option selector that keeps the chosen tab in
 * caller-owned mutable state. The other is a button whose click handler is a ShadersInstallTask.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.talsanix.app.state.AppController
import com.talsanix.app.ui.components.ChoiceRow
import com.talsanix.core.model.LaunchProfile

import java.nio.file.Path

@Composable
fun RowScope.ShadersHeaderContent(tab: MutableState<ContentTab>) {
    // The selected option is read back from tab.value, so whoever owns that state sees each
    // choice.
    ChoiceRow(
        options = listOf(ContentTab.INSTALLED to "Installed", ContentTab.BROWSE to "Browse Modrinth"),
        selected = tab.value,
        onSelect = { tab.value = it },
    )
}

/** One-click Iris install through the shared content installer. */
@Composable
fun InstallIrisButton(app: AppController, profile: LaunchProfile, gameDir: Path) {
    // The task is itself a () -> Unit, so it serves directly as onClick, and each click calls its
    // invoke.
    Button(onClick = ShadersInstallTask(app, profile, gameDir)) {
        Icon(Icons.Outlined.Download, null)
        Text("Install Iris")
    }
}
