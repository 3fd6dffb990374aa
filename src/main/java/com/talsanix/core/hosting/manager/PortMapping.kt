package com.talsanix.core.hosting.manager

import kotlinx.serialization.Serializable

/** How the router port was opened: [method] null when no router allowed it. */
@Serializable
data class PortMapping(val method: String?, val externalIp: String? = null)
