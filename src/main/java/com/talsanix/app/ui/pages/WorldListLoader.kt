/*
 * Reads the worlds in the saves folder off the main thread. WorldListLoader writes them into a
 * produceState scope, and loadWorlds returns them from a plain suspend call.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.ProduceStateScope
import com.talsanix.core.worlds.WorldInfo
import com.talsanix.core.worlds.WorldService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holding the service lets the loader be passed wherever a suspend function over ProduceStateScope
 * is expected.
 */
class WorldListLoader(private val service: WorldService) {
    suspend operator fun invoke(scope: ProduceStateScope<List<WorldInfo>>) {
        // service.list() runs on Dispatchers.IO; the state is assigned back on the caller's
        // context after it returns.
        scope.value = withContext(Dispatchers.IO) {
            // An exception from list() propagates to the caller, and scope.value is left
            // unchanged.
            service.list()
        }
    }
}

/** The worlds of the saves folder, read on the IO dispatcher. */
internal suspend fun loadWorlds(service: WorldService): List<WorldInfo> = withContext(Dispatchers.IO) { service.list() }
