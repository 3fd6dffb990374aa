/*
 * Maps a path to its byte size; Files.size throws IOException when the size cannot be read.
 */
package com.talsanix.app.ui.pages

import java.nio.file.Files
import java.nio.file.Path

object FileSizeMapper : (Path) -> Long {
    override fun invoke(path: Path): Long = Files.size(path)
}
