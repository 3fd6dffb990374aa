package com.talsanix.core.hosting.net

/** The checker's answer: [ip] is this PC's public address as it saw it. */
data class ReachabilityResult(val reachable: Boolean, val ip: String?, val error: String?)
