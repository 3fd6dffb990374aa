package com.talsanix.app.ui.pages

import com.talsanix.app.state.Progress
import com.talsanix.core.worlds.WorldService
import java.nio.file.Path

internal class WorldDropImportTask(
    private val service: WorldService,
    private val file: Path,
) : (Progress) -> String {
    /**
     * Reports the file name of the path importZip returns, not of the dropped file.
     */
    override fun invoke(progress: Progress): String = "Imported as ${service.importZip(file).fileName}"
}
