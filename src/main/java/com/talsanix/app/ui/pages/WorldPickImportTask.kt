/*
 * Task body that imports the picked zip with importZip and reports the returned path's file name.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.Progress
import com.talsanix.core.worlds.WorldService
import java.nio.file.Path

internal class WorldPickImportTask(
    private val service: WorldService,
    private val file: Path,
) : (Progress) -> String {
    override fun invoke(progress: Progress): String = "Imported as ${service.importZip(file).fileName}"
}
