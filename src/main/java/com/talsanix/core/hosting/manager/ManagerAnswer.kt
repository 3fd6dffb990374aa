package com.talsanix.core.hosting.manager

import kotlinx.serialization.Serializable

/** The manager's reply to a request: done, or the [error] why not. */
@Serializable
data class ManagerAnswer(val ok: Boolean, val error: String? = null)
