/*
 * Reports whether a path is a regular file; missing or unreadable paths yield false.
 */
package com.talsanix.app.ui.pages

import java.nio.file.Files
import java.nio.file.Path

object IsRegularFileFilter : (Path) -> Boolean {
    override fun invoke(path: Path): Boolean = Files.isRegularFile(path)
}
