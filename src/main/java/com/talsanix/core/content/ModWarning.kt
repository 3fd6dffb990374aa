package com.talsanix.core.content

import java.nio.file.Path

/** A problem with one mod file, in words for the Mods page. */
data class ModWarning(val modFile: Path, val text: String)
