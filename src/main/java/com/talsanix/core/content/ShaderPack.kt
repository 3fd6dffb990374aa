package com.talsanix.core.content

import java.nio.file.Path

/** A shader pack (zip or folder) in shaderpacks/; [active] when the shader loader uses it. */
data class ShaderPack(
    val path: Path,
    val name: String,
    val fileName: String,
    val sizeBytes: Long,
    val active: Boolean,
)
