package com.talsanix.app.ui.pages

import com.talsanix.core.content.ModInfo

internal object ModFileName : (ModInfo) -> Any {
    /**
     * Returns the full path string, so distinct files give distinct values.
     */
    override fun invoke(it: ModInfo): Any = it.file.toString()
}
