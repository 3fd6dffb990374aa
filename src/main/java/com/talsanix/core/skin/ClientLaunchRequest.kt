package com.talsanix.core.skin

import kotlinx.serialization.Serializable

/** What the launcher asks of the in-game client on its next start. */
@Serializable
data class ClientLaunchRequest(val performancePreset: String)
