/*
 * Publishes the shader loader detected for a profile and game directory into a produceState value.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.ProduceStateScope
import com.talsanix.core.content.ShaderLoader
import com.talsanix.core.model.LaunchProfile
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<ShaderLoader>.produceShaderLoader(
    profile: LaunchProfile,
    gameDir: Path,
) {
    // Detection may list the mods folder on disk, so it runs on the IO dispatcher.
    value = withContext(Dispatchers.IO) { detectShaderLoader(profile, gameDir) }
}
