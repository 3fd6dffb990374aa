/*
 * Fills a Compose produced state with the manager's resource pack list, which is fetched on the IO
 * dispatcher.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.ProduceStateScope

import com.talsanix.core.content.ResourcePack
import com.talsanix.core.content.ResourcePackManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads resource packs from disk off the main thread.
 */
class ResourcePacksStateProducer(private val manager: ResourcePackManager) {
    /**
     * This runs with the produce-state scope as receiver, so it must be called from inside that
     * scope's producer block.
     */
    suspend fun ProduceStateScope<List<ResourcePack>>.produce() {
        value = withContext(Dispatchers.IO) { manager.list() }
    }
}
