package com.talsanix.app.state

/**
 * Receives progress updates from long-running work.
 */
fun interface Progress {
    /** Report a phase; [fraction] is 0f..1f for a real bar, or null for indeterminate. */
    fun report(message: String, fraction: Float?)
}
