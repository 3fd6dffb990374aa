package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import com.talsanix.core.content.ResourcePackManager
import java.nio.file.Path

internal class ResourcePacksImportAction(private val row: RowScope, private val manager: ResourcePackManager, private val messageState: MutableState<Pair<String, Boolean>?>, private val reloadState: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        val picked: Path? = pickFile("Choose a resource pack (.zip)", "*.zip")
        // A null pick, such as a cancelled dialog, returns before any message or reload.
        val file: Path = picked ?: return
        // An exception from import becomes a failure result instead of escaping the click.
        val result: Result<Path> = row.runCatching {
            manager.import(file)
        }
        val onSuccess = { path: Path ->
            val text = "Added " + path.fileName
            val isError = false
            text to isError
        }
        val onFailure = { e: Throwable ->
            val msg = e.message
            val text = msg ?: "Couldn't add that file"
            val isError = true
            text to isError
        }
        messageState.value = result.fold(onSuccess, onFailure)
        // Bumped after both success and failure, so the list reloads either way.
        reloadState.value = reloadState.value + 1
    }
}
