package com.talsanix.core.service

import kotlinx.serialization.Serializable

/** The signed client manifest: `{"components":[{"id","version","url","sha256","size"}]}`. */
@Serializable
data class ClientManifest(val components: List<ClientComponent> = emptyList())
