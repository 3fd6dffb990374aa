package com.talsanix.core.modrinth

import java.nio.file.Path

/** A file an install put in place; [dependency] when it came in as another project's requirement. */
data class InstalledFile(val title: String, val path: Path, val dependency: Boolean)
