package com.talsanix.core.skin

/** A cape found online; [textureHash] identifies it. */
data class OnlineCape(val name: String, val textureHash: String, val source: SkinSource, val url: String)
