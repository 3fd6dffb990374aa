package com.talsanix.app.ui.pages

import java.nio.file.Path

/** What moving a file to the trash says, and whether that is an error (the file then stays). */
internal data class TrashOutcome(val message: String, val error: Boolean)

/** Moves the screenshot to the system trash. */
internal fun deleteScreenshot(path: Path): TrashOutcome =
    trashMessage(path, path.fileName.toString()).let { (message, error) -> TrashOutcome(message, error) }
