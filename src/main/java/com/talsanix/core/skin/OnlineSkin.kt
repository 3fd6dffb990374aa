package com.talsanix.core.skin

/** A skin found online; [slim] is null when the source doesn't say. [textureHash] identifies it. */
data class OnlineSkin(
    val name: String,
    val textureHash: String,
    val slim: Boolean?,
    val source: SkinSource,
    val url: String,
)
