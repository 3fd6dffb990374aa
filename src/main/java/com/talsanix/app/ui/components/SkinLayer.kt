package com.talsanix.app.ui.components

import java.awt.image.BufferedImage

/** Een skin-onderdeel: naam, texture, en optioneel inflatie/overlay/schaal/spiegeling. */
internal data class SkinLayer(
    val part: String,
    val texture: BufferedImage?,
    val inflate: Float = 0f,
    val overlay: Boolean = false,
    val scale: Int = 1,
    val flipZ: Boolean = false,
)
