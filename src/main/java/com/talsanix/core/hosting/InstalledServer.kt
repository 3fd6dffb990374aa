package com.talsanix.core.hosting

import java.nio.file.Path

/** An installed server: the jar to run with `-jar`, and the Mojang Java runtime it asks for. */
data class InstalledServer(val launchJar: Path, val javaComponent: String)
