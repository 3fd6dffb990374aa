package com.talsanix.core.model

import kotlinx.serialization.Serializable

/** What the launcher window does once the game has started. */
@Serializable
enum class OnGameStart { KEEP_OPEN, MINIMIZE, CLOSE }
