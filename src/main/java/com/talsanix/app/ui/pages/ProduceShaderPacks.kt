/*
 * Loads the shader packs for the current shader loader into a produceState list, reading the
 * loader state's value once per run.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import com.talsanix.core.content.ShaderLoader
import com.talsanix.core.content.ShaderPack
import com.talsanix.core.content.ShaderPackManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<List<ShaderPack>>.produceShaderPacks(
    manager: ShaderPackManager,
    shaderLoader: State<ShaderLoader>,
) {
    // The listing runs on the IO dispatcher, which keeps it off the calling thread.
    value = withContext(Dispatchers.IO) { shaderPackList(manager, shaderLoader) }
}
