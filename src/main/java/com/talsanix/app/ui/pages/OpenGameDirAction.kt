/*
 * Opens the profile's game directory, turning the stored string into a Path first.
 */
package com.talsanix.app.ui.pages

import com.talsanix.core.model.LaunchProfile
import java.nio.file.Path

private class OpenGameDirAction(private val profile: LaunchProfile) : () -> Unit {
    override fun invoke() = openFolder(Path.of(profile.gameDir))
}
