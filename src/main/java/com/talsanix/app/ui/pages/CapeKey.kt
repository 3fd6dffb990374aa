package com.talsanix.app.ui.pages

import com.talsanix.core.skin.OnlineCape

/** A cape's key in the Discover grid; the prefix keeps it apart from every skin key. */
internal fun capeKey(cape: OnlineCape): Any = "cape:${cape.textureHash}"
