package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import com.talsanix.core.servers.ServerEntry
import com.talsanix.core.servers.ServerList

/** Drops the entry, reports the outcome and triggers a reload. */
internal fun RowScope.removeServer(
    list: ServerList,
    index: Int,
    server: ServerEntry,
    message: MutableState<Pair<String, Boolean>?>,
    reload: MutableState<Int>,
): () -> Unit =
    {
        val result = runCatching { list.remove(index) }
        message.value =
            result.exceptionOrNull()?.let { (it.message ?: "Couldn't remove") to true }
                ?: ("${server.name} removed (a copy of the old list is kept as servers.dat_ad_backup)" to false)
        reload.value++
    }
