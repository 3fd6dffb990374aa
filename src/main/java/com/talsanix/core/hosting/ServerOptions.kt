package com.talsanix.core.hosting

/** The server.properties choices of the setup form. */
data class ServerOptions(
    val port: Int,
    val onlineMode: Boolean,
    val whitelist: Boolean,
    val maxPlayers: Int,
)
