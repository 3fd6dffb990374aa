package com.talsanix.core.hosting

import java.nio.file.Path

/** A profile's mod jar and whether it goes on the server; [reason] says why one stays on the PC. */
data class ClassifiedMod(
    val file: Path,
    val name: String,
    val onServer: Boolean,
    val reason: String? = null,
)
