/*
 * Imports a picked resource pack zip through the manager, shows the outcome as the page message,
 * and bumps the reload counter.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import com.talsanix.core.content.ResourcePackManager
import java.nio.file.Path

internal class ResourcePacksImportAction(private val row: RowScope, private val manager: ResourcePackManager, private val messageState: MutableState<Pair<String, Boolean>?>, private val reloadState: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        // A null pick ends the action with no message and no reload.
        val file: Path = pickFile("Choose a resource pack (.zip)", "*.zip") ?: return
        val result: Result<Path> = row.runCatching {
            manager.import(file)
        }
        val onSuccess = { path: Path -> ("Added " + path.fileName) to false }
        // True marks a failure, and an exception without a message gets a fixed text.
        val onFailure = { e: Throwable -> (e.message ?: "Couldn't add that file") to true }
        messageState.value = result.fold(onSuccess, onFailure)
        reloadState.value = reloadState.value + 1
    }
}
