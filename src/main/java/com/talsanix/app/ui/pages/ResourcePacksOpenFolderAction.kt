/*
 * Opens the resourcepacks folder inside the given game directory.
 */
package com.talsanix.app.ui.pages

import java.nio.file.Path

internal class ResourcePacksOpenFolderAction(private val gameDir: Path) : () -> Unit {
    override fun invoke() {
        openFolder(gameDir.resolve("resourcepacks"))
    }
}
