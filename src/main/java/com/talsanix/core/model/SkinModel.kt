package com.talsanix.core.model

import kotlinx.serialization.Serializable

/** Arm style of a skin: STEVE is classic (4 px arms), ALEX is slim (3 px arms). */
@Serializable
enum class SkinModel { STEVE, ALEX }
