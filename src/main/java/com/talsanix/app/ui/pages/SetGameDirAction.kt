/*
 * Maps a profile to a copy whose gameDir is the chosen path as text, leaving the original instance
 * as it was.
 */
package com.talsanix.app.ui.pages

import com.talsanix.core.model.LaunchProfile
import java.nio.file.Path

internal class SetGameDirAction(private val dir: Path) : (LaunchProfile) -> LaunchProfile {
    override fun invoke(profile: LaunchProfile): LaunchProfile = profile.copy(gameDir = dir.toString())
}
