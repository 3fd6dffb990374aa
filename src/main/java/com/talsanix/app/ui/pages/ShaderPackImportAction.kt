/*
 * Lets the user pick a zip, imports it through the shader pack manager, and posts a result message
 * whose flag is true on failure. It then bumps the reload counter so the pack list refreshes.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.content.ShaderPackManager

/** "Add shader pack…": copies a picked .zip into shaderpacks and says how it went. */
internal class ShaderPackImportAction(
    private val manager: ShaderPackManager,
    private val message: MutableState<Pair<String, Boolean>?>,
    private val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        val file = pickFile("Choose a shader pack (.zip)", "*.zip") ?: return
        message.value = runCatching { manager.import(file) }
            .fold({ "Added ${it.fileName}" to false }, { (it.message ?: "Couldn't add that file") to true })
        reload.value++
    }
}
