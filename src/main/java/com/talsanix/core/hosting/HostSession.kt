package com.talsanix.core.hosting

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * One hosted copy of a world (session.json). [world] is the played world's folder, [worldStamp] the
 * time its level.dat was last written when the copy was taken (or last committed); [port] comes
 * from server.properties.
 */
@Serializable
data class HostSession(
    val id: String,
    val world: String,
    val worldName: String,
    val createdAt: Long,
    val worldStamp: Long,
    val state: HostState = HostState.NEW,
    @Transient val port: Int? = null,
)
