package com.talsanix.core.hosting.net

/** This PC's playit.gg tunnel: the [address] friends type, or the [problem] in the way. */
data class PlayitTunnel(val address: String?, val problem: String?)
