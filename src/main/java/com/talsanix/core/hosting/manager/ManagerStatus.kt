package com.talsanix.core.hosting.manager

import kotlinx.serialization.Serializable

/** The running manager's view of its server: new console [lines] and what they told. */
@Serializable
data class ManagerStatus(
    val lines: List<ConsoleLine>,
    val ready: Boolean,
    val startupPercent: Int? = null,
    val lastLine: String? = null,
    val mapping: PortMapping? = null,
    val mappingInProgress: Boolean = false,
)
