package com.talsanix.app.state

/** Observable state of a single task. */
data class TaskStatus(
    val state: State,
    val message: String = "",
    /** 0f..1f for a determinate progress bar; null = indeterminate. */
    val fraction: Float? = null,
) {
    /**
     * No default is given, so every TaskStatus must name one.
     */
    enum class State {
        RUNNING, DONE, FAILED
    }
}
