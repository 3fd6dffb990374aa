package com.talsanix.app.state

import com.talsanix.core.hosting.ServerSetup
import kotlinx.serialization.Serializable

/** What the user asked to host — a [setup] plus an optional mods folder. */
@Serializable
data class HostLaunch(
    val setup: ServerSetup,
    val modsDir: String?,
    val memoryMb: Int,
    val mapPort: Boolean,
    val excluded: Map<String, String> = emptyMap(),
    val usePlayit: Boolean = false,
)
