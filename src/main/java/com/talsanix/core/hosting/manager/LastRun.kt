package com.talsanix.core.hosting.manager

import kotlinx.serialization.Serializable

/**
 * How the last server run ended (last-run.json). [culprits] are the jar names of mods a crash
 * named; [portInUse] is set when the port was taken.
 */
@Serializable
data class LastRun(
    val exitCode: Int?,
    val clean: Boolean,
    val culprits: List<String> = emptyList(),
    val portInUse: Boolean = false,
    val endedAt: Long,
)
