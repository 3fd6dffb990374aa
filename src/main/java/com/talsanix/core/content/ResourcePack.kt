package com.talsanix.core.content

import java.nio.file.Path

/** A resource pack (zip or folder) of an instance; [enabled] when options.txt lists it. */
data class ResourcePack(
    val path: Path,
    val name: String,
    val description: String,
    val packFormat: Int?,
    val sizeBytes: Long,
    val enabled: Boolean,
)
