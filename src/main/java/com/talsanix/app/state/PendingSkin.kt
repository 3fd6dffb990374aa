/*
 * Holds a skin file path together with its name and slim flag.
 */
package com.talsanix.app.state

import java.nio.file.Path

data class PendingSkin(val file: Path, val name: String, val slim: Boolean)
