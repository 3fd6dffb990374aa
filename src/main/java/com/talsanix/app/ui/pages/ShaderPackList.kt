/*
 * Asks the manager to list packs for whichever shader loader the state holds at the moment of the
 * call.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.State
import com.talsanix.core.content.ShaderLoader
import com.talsanix.core.content.ShaderPack
import com.talsanix.core.content.ShaderPackManager

internal fun shaderPackList(
    manager: ShaderPackManager,
    shaderLoader: State<ShaderLoader>,
): List<ShaderPack> = manager.list(shaderLoader.value)
