package com.talsanix.app.state

import com.talsanix.core.service.FriendlyError
import com.talsanix.core.service.PlayProgress

/** What the play control is showing right now. */
sealed interface PlayState {
    data object Idle : PlayState
    /**
     * Working compares by value, so each new progress value makes a new state.
     */
    data class Working(val progress: PlayProgress) : PlayState
    data object Running : PlayState
    data class Failed(val error: FriendlyError) : PlayState
}
