package com.talsanix.core.hosting.manager

import kotlinx.serialization.Serializable

/** One line of the server's output; [index] keeps counting across the session's runs. */
@Serializable
data class ConsoleLine(val index: Int, val text: String)
