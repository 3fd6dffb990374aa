/*
 * Fills a lazy grid with one panel per pack, keyed by path string. Each item starts from a cached
 * icon and then loads the real one. Its row callbacks write into the caller's message, reload and
 * confirm states.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.Images
import com.talsanix.app.ui.components.Panel
import com.talsanix.core.content.ResourcePack
import com.talsanix.core.content.ResourcePackManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PackGridContent(
    private val list: List<ResourcePack>,
    private val manager: ResourcePackManager,
    private val message: MutableState<Pair<String, Boolean>?>,
    private val reload: MutableState<Int>,
    private val confirm: MutableState<ResourcePack?>,
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        // Keys come from PackPath, so packs need distinct paths, because lazy grids reject
        // duplicate keys.
        scope.items(list, key = PackPath) { pack ->
            // Starts from the cached icon, then loads the pack's own icon off the main thread
            val  icon by produceState<ImageBitmap?>(Images.bytes("pack:${pack.path}", null, 112), pack.path) {
                // Uses the same cache key and size as the initial value, but with the manager's
                // icon data.
                value = withContext(Dispatchers.IO) { Images.bytes("pack:${pack.path}", manager.icon(pack), 112) }
            }
            Panel(padding = Space.m) {
                // Reload is incremented to signal a refresh, and messages are stored as text
                // paired with a flag.
                PackRowContent(pack, manager, icon, { reload.value++ }, { confirm.value = it }, { t, e -> message.value = t to e })
            }
        }
    }
}
