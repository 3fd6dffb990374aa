/*
 * Builds the lazy-list body with one panel per server, in the given order. Keys join each entry's
 * original list index and address, so two entries sharing an address still get distinct keys. Rows
 * read the shared ping, favourite and editing state and pass it to serverRow, with Ping.Waiting
 * for servers that have no ping yet.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.talsanix.app.state.AppController
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.Images
import com.talsanix.app.ui.components.Panel
import com.talsanix.core.servers.ServerEntry
import com.talsanix.core.servers.ServerList
import kotlin.collections.IndexedValue

internal fun serverListContent(
    ordered: List<IndexedValue<ServerEntry>>,
    pings: SnapshotStateMap<String, Ping>,
    favorites: MutableState<Set<String>>,
    app: AppController,
    editing: MutableState<Pair<Int?, ServerEntry>?>,
    list: ServerList,
    message: MutableState<Pair<String, Boolean>?>,
    reload: MutableState<Int>,
): LazyListScope.() -> Unit = {
    itemsIndexed(ordered, key = { _, e -> "${e.index}-${e.value.address}" }) { _, (index, server) ->
        val ping = pings[server.address]
        val online = ping as? Ping.Online
        val icon = online?.status?.icon ?: server.icon
        // The image conversion is remembered per icon, so it runs again only when the icon
        // changes.
        val art = remember(icon) { Images.bytes("server:${server.address}:${icon?.size}", icon, 96) }
        val favorite = server.address in favorites.value
        Panel(padding = Space.m) {
            serverRow(favorite, server, app, art, ping ?: Ping.Waiting, favorites, index, editing, list, message, reload)
        }
    }
}
