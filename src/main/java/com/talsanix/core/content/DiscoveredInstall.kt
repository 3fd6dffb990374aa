package com.talsanix.core.content

import com.talsanix.core.model.VersionChoice
import java.nio.file.Path

/** A game folder of another launcher that can be played here in place. */
data class DiscoveredInstall(
    val name: String,
    /** The launcher it belongs to, e.g. "Official launcher" or "Prism Launcher". */
    val source: String,
    val gameDir: Path,
    /** Null when the folder doesn't say. */
    val version: VersionChoice?,
    val worlds: Int,
    val mods: Int,
)
