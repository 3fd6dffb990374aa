package com.talsanix.app.ui.pages

import com.talsanix.core.skin.OnlineSkin

/** A skin's key in the Discover grid; the prefix keeps it apart from every cape key. */
internal fun skinKey(skin: OnlineSkin): Any = "skin:${skin.textureHash}"
