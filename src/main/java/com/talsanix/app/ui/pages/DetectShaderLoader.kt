package com.talsanix.app.ui.pages

import com.talsanix.core.content.ModManager
import com.talsanix.core.content.ShaderLoader
import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.model.Loader
import java.nio.file.Path

// Fabric profiles only support shaders when an enabled Iris or Oculus mod is present.
internal fun detectShaderLoader(profile: LaunchProfile, gameDir: Path): ShaderLoader =
    when {
        // Checked first, so OptiFine profiles never scan the mods folder.
        profile.version.loader == Loader.OPTIFINE -> ShaderLoader.OPTIFINE
        // Both ids map to IRIS, and the mods folder is listed again on every call.
        profile.version.loader == Loader.FABRIC &&
            ModManager(gameDir.resolve("mods")).list().any { it.enabled && (it.id == "iris" || it.id == "oculus") } -> ShaderLoader.IRIS
        else -> ShaderLoader.NONE
    }
