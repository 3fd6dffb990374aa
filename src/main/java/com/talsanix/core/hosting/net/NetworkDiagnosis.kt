package com.talsanix.core.hosting.net

/**
 * What the router told: [providerNat] true when its internet-side address is itself private or
 * carrier-grade NAT (so no port forward can help), null when no router answered.
 */
data class NetworkDiagnosis(
    val providerNat: Boolean?,
    val routerMethod: String?,
    val routerExternalIp: String?,
)
