package com.talsanix.app.ui.pages

import androidx.compose.runtime.ProduceStateScope
import com.talsanix.core.servers.ServerEntry
import com.talsanix.core.servers.ServerList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the server list on the IO dispatcher; a failed read yields an empty list.
internal suspend fun ProduceStateScope<List<ServerEntry>?>.loadServers(list: ServerList) {
    // Any failure from read becomes an empty list, so an empty result may mean a failed read.
    value = withContext(Dispatchers.IO) { runCatching { list.read() }.getOrElse { emptyList() } }
}
