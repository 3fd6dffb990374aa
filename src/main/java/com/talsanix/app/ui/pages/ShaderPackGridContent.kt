/*
 * Fills a lazy grid with one cell per shader pack, passing ShadersPackItem the full list, the cell
 * index and the shared loader, reload and confirm states.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talsanix.core.content.ShaderLoader
import com.talsanix.core.content.ShaderPack
import com.talsanix.core.content.ShaderPackManager

/** The installed shader-pack grid cells, keyed by pack path. */
internal class ShaderPackGridContent(
    private val list: List<ShaderPack>,
    private val shaderLoader: State<ShaderLoader>,
    private val manager: ShaderPackManager,
    private val reload: MutableState<Int>,
    private val confirm: MutableState<ShaderPack?>,
) : (LazyGridScope) -> Unit {
    override fun invoke(gridScope: LazyGridScope) {
        // Path-string keys tie each cell's state to its pack across reloads; a lazy grid requires
        // these keys to be unique.
        gridScope.items(list.size, key = { list[it].path.toString() }) {
            ShadersPackItem(list, shaderLoader, manager, reload, confirm).invoke(this, it)
        }
    }
}
