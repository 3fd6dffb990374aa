/*
 * Explains why a profile cannot use shaders yet and offers the next step. A Fabric profile is
 * offered an Iris install into its game folder; any other loader gets a message naming its version
 * and a button back to Play to change version.
 */
package com.talsanix.app.ui.pages

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.talsanix.app.state.AppController
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.components.AdButton
import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.model.Loader
import java.nio.file.Path

/** The shaders gate: Iris for a Fabric profile, else the way to a version that can load shaders. */
@Composable
internal fun ShadersNeedHelp(profile: LaunchProfile, app: AppController, gameDir: Path) {
    if (profile.version.loader == Loader.FABRIC) {
        Text("Iris loads shader packs on Fabric. Install it into this profile to use the packs below.", style = AdType.secondary)
        InstallIrisButton(app, profile, gameDir)
    } else {
        Text(
            "${profile.version.label} can't load shader packs. Play a Fabric version with Iris, or an OptiFine version.",
            style = AdType.secondary,
        )
        AdButton("Change version on Play", ShadersOpenPlay(app), compact = true)
    }
}
