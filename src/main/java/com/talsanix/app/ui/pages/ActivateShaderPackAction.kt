/*
 * Activates one shader pack as a click handler and then increments a counter state, so composables
 * reading that counter recompose.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talsanix.core.content.ShaderLoader
import com.talsanix.core.content.ShaderPack
import com.talsanix.core.content.ShaderPackManager

/** Select-button tap: activates [pack] under the current loader and bumps reload. */
internal class ActivateShaderPackAction(
    private val manager: ShaderPackManager,
    private val pack: ShaderPack,
    private val shaderLoader: State<ShaderLoader>,
    private val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // The loader is read from state on each tap, so a loader change after construction still
        // applies.
        manager.activate(pack, shaderLoader.value)
        reload.value++
    }
}
