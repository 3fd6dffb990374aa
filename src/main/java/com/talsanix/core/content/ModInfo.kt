package com.talsanix.core.content

import com.talsanix.core.model.Loader
import java.nio.file.Path

/**
 * One mod file of a mods folder, as [ModManager] reads it from the jar's metadata. [depends] holds the
 * required dependencies: mod id → version range (a String, or a List of Strings any of which may
 * match). [provides] are the other ids the jar answers to (its `provides` and its nested jars).
 */
data class ModInfo(
    val file: Path,
    val id: String,
    val name: String,
    val version: String,
    val description: String,
    val enabled: Boolean,
    val loader: Loader,
    /** "both", "client" or "server". */
    val side: String,
    val depends: Map<String, Any?>,
    val provides: List<String>,
    val iconData: ByteArray?,
    val sizeBytes: Long,
)
