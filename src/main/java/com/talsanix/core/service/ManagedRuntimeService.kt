package com.talsanix.core.service

import java.nio.file.Path

/** Java runtimes the launcher installs itself, for computers Mojang's runtimes don't cover. */
interface ManagedRuntimeService {
    /** A Java of [major] under [root], downloaded when missing; returns its executable. */
    fun install(major: Int, root: Path): Path
}
