package com.talsanix.app.ui.pages

import com.talsanix.core.worlds.WorldInfo
import com.talsanix.core.worlds.WorldService
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read world metadata off the IO dispatcher; null on bad/missing saves. */
internal suspend fun readWorldInfo(world: Path): WorldInfo? = withContext(Dispatchers.IO) {
    // Service is rooted at the world's parent directory; any thrown error becomes null.
    runCatching { WorldService(world.parent).read(world) }.getOrNull()
}
