/*
 * Marks each distinct address Waiting, then pings all of them in parallel on the IO dispatcher,
 * writing Online or Offline into the shared map the UI observes.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.talsanix.core.servers.ServerEntry
import com.talsanix.core.servers.ServerPing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Pings every listed server concurrently, updating the UI as each reply lands. */
internal suspend fun refreshPings(
    servers: State<List<ServerEntry>?>,
    pings: SnapshotStateMap<String, Ping>,
) {
    // A null list pings nothing, and duplicates collapse so each address is pinged once.
    val targets = (servers.value ?: emptyList()).map { it.address }.distinct()
    targets.forEach { pings[it] = Ping.Waiting }
    coroutineScope {
        targets.map { address ->
            async(Dispatchers.IO) {
                pings[address] = try {
                    Ping.Online(ServerPing.ping(address))
                } catch (t: Throwable) {
                    // An exception without a message still yields an Offline entry.
                    Ping.Offline(t.message ?: "No answer")
                }
            }
        }.awaitAll()
    }
}
