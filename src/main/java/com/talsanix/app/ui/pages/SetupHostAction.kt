/*
 * Starts hosting from the setup page's collected values. It turns port, player count and mode
 * flags into server options, then wraps those with port mapping, memory, EULA and reach choices in
 * a host request. That request goes with the world and profile to the hosting controller.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.app.state.HostRequest
import com.talsanix.app.state.HostingController
import com.talsanix.core.hosting.ServerOptions
import com.talsanix.core.model.LaunchProfile
import java.nio.file.Path

internal class SetupHostAction(
    private val portValue: Int?,
    private val playersValue: Int?,
    private val hosting: HostingController,
    private val world: Path,
    private val profile: LaunchProfile,
    private val mapPort: Boolean,
    private val onlineState: MutableState<Boolean>,
    private val whitelistState: MutableState<Boolean>,
    private val memoryState: MutableState<Int>,
    private val eulaState: MutableState<Boolean>,
    private val reachState: MutableState<Reach>,
) : () -> Unit {
    override fun invoke() {
        // Port and player count must already be parsed when this runs, since a null in either
        // makes !! throw before any state is changed.
        val options = ServerOptions(
            port = portValue!!,
            onlineMode = onlineState.value,
            // Offline servers always use the whitelist.
            whitelist = whitelistState.value || !onlineState.value,
            maxPlayers = playersValue!!,
        )

        hosting.pendingWorld = null

        // Playit is requested only when the reach choice is PLAYIT, and every other reach value
        // sends false.
        hosting.host(
            world = world,
            profile = profile,
            request = HostRequest(
                options = options,
                mapPort = mapPort,
                memoryMb = memoryState.value,
                eulaAccepted = eulaState.value,
                usePlayit = reachState.value == Reach.PLAYIT,
            ),
        )
    }

}
