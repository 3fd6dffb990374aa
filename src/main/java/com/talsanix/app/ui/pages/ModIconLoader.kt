/*
 * Loads a mod's icon by passing the manager's icon data to Images.bytes along with 80. The key
 * "mod:" plus the file path is distinct for each mod file.
 */
package com.talsanix.app.ui.pages

import androidx.compose.ui.graphics.ImageBitmap
import com.talsanix.app.ui.components.Images
import com.talsanix.core.content.ModInfo
import com.talsanix.core.content.ModManager
import kotlinx.coroutines.CoroutineScope

internal class ModIconLoader(private val mod: ModInfo, private val manager: ModManager) :
    suspend (CoroutineScope) -> ImageBitmap? {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? =
        Images.bytes("mod:${mod.file}", manager.icon(mod), 80)
}
