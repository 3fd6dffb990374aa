package com.talsanix.core.servers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Latency only, for the plain server list. */
object ServerPinger {
    /** Round trip in milliseconds, or null when the server doesn't answer; runs on the IO dispatcher. */
    suspend fun pingMillis(address: String): Int? = withContext(Dispatchers.IO) {
        runCatching { ServerPing.ping(address).latencyMs.toInt() }.getOrNull()
    }
}
