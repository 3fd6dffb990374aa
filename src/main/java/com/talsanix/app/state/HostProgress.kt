package com.talsanix.app.state

/** The live progress of one in-flight or just-finished hosting attempt. */
data class HostProgress(
    val title: String,
    val steps: List<HostStep>,
    val sessionId: String? = null,
    val error: String? = null,
    val finished: Boolean = false,
) {
    val failed: Boolean get() = error != null

    /** 0f..1f overall completion: finished steps plus the active step's own fraction. */
    val overall: Float
        get() {
            // Warnings count as completed steps.
            val done = steps.count { it.state == StepState.DONE || it.state == StepState.WARNING }
            val active = steps.firstOrNull { it.state == StepState.ACTIVE }?.fraction ?: 0f
            // Empty steps divide by 1, giving 0. Example: four steps, one done and the active one
            // at 0.5 gives 1.5 / 4 = 0.375.
            return ((done + active) / steps.size.coerceAtLeast(1)).coerceIn(0f, 1f)
        }

    /** The step currently in flight, or the one that failed. */
    val current: HostStep?
        get() = steps.firstOrNull { it.state == StepState.ACTIVE || it.state == StepState.FAILED }

    fun update(
        key: StepKey,
        state: StepState,
        detail: String? = null,
        fraction: Float? = null,
    ): HostProgress = copy(
        steps = steps.map {
            // Fraction is always replaced, so omitting it resets the step to indeterminate.
            if (it.key != key) it else it.copy(
                state = state,
                // Keep the old detail only while the state is unchanged.
                detail = detail ?: (if (state == it.state) it.detail else null),
                fraction = fraction,
            )
        },
    )

    /** True if a step with this key is part of this run. */
    fun has(key: StepKey): Boolean = steps.any { it.key == key }

    /**
     * Null when the key is not part of this run.
     */
    fun state(key: StepKey): StepState? = steps.firstOrNull { it.key == key }?.state

    companion object {
        fun of(title: String, keys: List<StepKey>): HostProgress =
            HostProgress(title, keys.map { HostStep(it) })
    }
}
