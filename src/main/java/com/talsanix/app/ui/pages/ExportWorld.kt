/*
 * Exports a world through a native save dialog. invoke waits on the modal dialog, builds the
 * target path, and hands the zip work to the app's task runner; the task returns the message
 * string. export can also be called directly with a path, which skips the dialog.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.worlds.WorldInfo
import com.talsanix.core.worlds.WorldService
import java.awt.FileDialog
import java.awt.Frame
import java.nio.file.Path

/** Asks where to save the world as a .zip, then writes it there as a task. */
internal class ExportWorld(
    private val world: WorldInfo,
    private val app: AppController,
    private val service: WorldService,
) : () -> Unit {
    override fun invoke() {
        val dialog = FileDialog(null as Frame?, "Export ${world.name}", FileDialog.SAVE).apply { file = "${world.folder.fileName}.zip" }
        // A SAVE dialog is modal; a cancelled one leaves the file null.
        dialog.isVisible = true
        val name = dialog.file ?: return
        // A name without .zip, in any case, gets the extension added. For example, "Backup"
        // becomes Backup.zip, while "Backup.ZIP" is kept as typed.
        export(Path.of(dialog.directory, if (name.endsWith(".zip", ignoreCase = true)) name else "$name.zip"))
    }

    /** Zips the world folder to [target]; "Import world…" takes the file back. */
    fun export(target: Path) = app.tasks.run("Exporting ${world.name}") {
        service.exportZip(world.folder, target)
        "Exported to ${target.fileName}"
    }
}
