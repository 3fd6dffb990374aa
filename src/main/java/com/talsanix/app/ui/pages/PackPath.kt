package com.talsanix.app.ui.pages

import com.talsanix.core.content.ResourcePack

/** Grid item key for a pack: its path as text. */
internal object PackPath : (ResourcePack) -> String {
    /**
     * Compose requires lazy grid keys to be unique, so two packs sharing one path would clash.
     */
    override fun invoke(pack: ResourcePack): String = pack.path.toString()
}
