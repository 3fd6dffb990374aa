package com.talsanix.core.service

import java.nio.file.Path

/** The OS code-signature check of a downloaded installer. */
fun interface AuthenticodeCheck {
    /** True when [file] may be run. */
    fun check(file: Path): Boolean
}
