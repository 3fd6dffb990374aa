package com.talsanix.app.ui.components

import androidx.compose.ui.graphics.Color

/** Een quad: 4 hoeken, normaal, kleur. */
internal class Quad(val corners: Array<FloatArray>, val normal: FloatArray, val color: Color)
