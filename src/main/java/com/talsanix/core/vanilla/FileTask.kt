package com.talsanix.core.vanilla

import java.nio.file.Path

/**
 * One file to fetch. [sha1] null or [size] -1 skip that check. [mirrorPath] is the path relative to
 * a Minecraft root where a local copy may already lie.
 */
data class FileTask(
    val url: String,
    val target: Path,
    val sha1: String? = null,
    val size: Long = -1,
    val mirrorPath: String? = null,
)
