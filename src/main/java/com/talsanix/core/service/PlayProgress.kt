/*
 * An immutable snapshot of launch progress, with the bar's fraction derived from the byte counts.
 */
package com.talsanix.core.service

/**
 * One progress report of a launch. [fraction] is null while the byte total is unknown (the bar
 * pulses); [installing] names what is being installed, e.g. "Fabric" or "Java 21".
 */
data class PlayProgress(
    val step: PlayStep,
    val bytesDone: Long = 0,
    val bytesTotal: Long = 0,
    val text: String? = null,
    val repairing: Boolean = false,
    val installing: String? = null,
) {
    /**
     * Mirrors text.
     */
    val label: String? get() = text

    /**
     * For example, 50 of 200 bytes gives 0.25. Overshoot is clamped to 1, and a total of 0 gives
     * null.
     */
    val fraction: Float? get() = if (bytesTotal > 0) (bytesDone.toFloat() / bytesTotal).coerceIn(0f, 1f) else null
}
