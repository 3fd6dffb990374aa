package com.talsanix.app.state

/** One step of a hosting run, identified by its key. */
data class HostStep(
    val key: StepKey,
    val state: StepState = StepState.WAITING,
    /** Live, human-readable detail text. */
    val detail: String? = null,
    /** 0f..1f within this step, or null for an indeterminate / non-progressible phase. */
    val fraction: Float? = null,
)
