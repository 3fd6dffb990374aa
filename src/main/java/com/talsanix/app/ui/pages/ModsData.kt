/*
 * Bundles a list of mods, their warnings, and a map from path to strings that defaults to empty.
 */
package com.talsanix.app.ui.pages

import com.talsanix.core.content.ModInfo
import com.talsanix.core.content.ModWarning
import java.nio.file.Path

internal data class ModsData(
    val mods: List<ModInfo>,
    val warnings: List<ModWarning>,
    val missing: Map<Path, List<String>> = emptyMap(),
)
