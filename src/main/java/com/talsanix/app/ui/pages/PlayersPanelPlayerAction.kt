/*
 * Applies one fixed player action to the currently typed name in one hosting session and shows
 * what the hosting controller replies.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.app.state.HostingController
import com.talsanix.core.hosting.HostSession
import com.talsanix.core.hosting.PlayerAction

internal class PlayersPanelPlayerAction(
    private val hosting: HostingController,
    private val session: HostSession,
    private val action: PlayerAction,
    private val nameState: MutableState<String>,
    private val messageState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The returned text, or null, overwrites any earlier message, so only the latest result is
        // kept.
        messageState.value = hosting.player(session.id, action, nameState.value)
    }

}
