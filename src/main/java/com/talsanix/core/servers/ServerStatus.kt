package com.talsanix.core.servers

/**
 * A server's answer to the status ping: [motd] as plain text, players [online] of [max], the round
 * trip in [latencyMs], its [version] name and its PNG [icon] when it sends one.
 */
data class ServerStatus(
    val motd: String,
    val online: Int,
    val max: Int,
    val latencyMs: Long,
    val version: String,
    val icon: ByteArray?,
)
