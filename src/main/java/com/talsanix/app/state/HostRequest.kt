package com.talsanix.app.state

import com.talsanix.core.hosting.ServerOptions

/**
 * Everything gathered for a new server.
 */
data class HostRequest(
    val options: ServerOptions,
    val mapPort: Boolean,
    val memoryMb: Int,
    val eulaAccepted: Boolean,
    /** Ask playit.gg for a public address. */
    val usePlayit: Boolean = false,
)
