package com.talsanix.core.hosting

import kotlinx.serialization.Serializable

/** The kind of server a hosted world runs on. */
@Serializable
enum class ServerLoader { VANILLA, FABRIC }
