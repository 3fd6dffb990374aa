/*
 * Models a server ping's result: still waiting, online with a ServerStatus, or offline with a
 * reason text.
 */
package com.talsanix.app.ui.pages

import com.talsanix.core.servers.ServerStatus

internal sealed interface Ping {
    data object Waiting : Ping

    data class Online(
        val status: ServerStatus,
    ) : Ping

    data class Offline(
        val reason: String,
    ) : Ping
}
