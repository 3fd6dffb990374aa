/*
 * Lists the states of the update flow. Downloading, Ready and Failed carry the UpdateCheck so
 * later steps can go on without checking again.
 */
package com.talsanix.app.state

import com.talsanix.core.service.StagedUpdate
import com.talsanix.core.service.UpdateCheck

sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Downloading(val check: UpdateCheck, val done: Long, val total: Long) : UpdateState
    data class Ready(val check: UpdateCheck, val staged: StagedUpdate) : UpdateState
    /**
     * A null check makes retry() run a fresh manual check.
     */
    data class Failed(val message: String, val check: UpdateCheck? = null) : UpdateState
}
