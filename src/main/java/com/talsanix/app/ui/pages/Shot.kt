/*
 * Immutable value pairing a file path with profile, modification stamp and size.
 */
package com.talsanix.app.ui.pages

import java.nio.file.Path

internal data class Shot(
    val path: Path,
    val profile: String,
    val modified: Long,
    val size: Long,
)
