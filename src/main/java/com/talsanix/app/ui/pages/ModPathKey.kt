/*
 * Turns a ModInfo into its file's path string, a value that tells mods apart by file.
 */
package com.talsanix.app.ui.pages

import com.talsanix.core.content.ModInfo

internal object ModPathKey : (ModInfo) -> Any {
    /**
     * Returns the full path string, so distinct files give distinct values.
     */
    override fun invoke(mod: ModInfo): Any = mod.file.toString()
}
