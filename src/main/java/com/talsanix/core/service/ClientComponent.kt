package com.talsanix.core.service

import kotlinx.serialization.Serializable

/**
 * One file of the client manifest. [url] is absolute or relative to the manifest's folder; a
 * profile's client build id is `<id>-<version>`.
 */
@Serializable
data class ClientComponent(val id: String, val version: String, val url: String, val sha256: String, val size: Long = -1)
