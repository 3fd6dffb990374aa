package com.talsanix.core.model

import kotlinx.serialization.Serializable

/** The game window size. */
@Serializable
data class Resolution(val width: Int, val height: Int)
