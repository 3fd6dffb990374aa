/*
 * Lets the user pick a folder and records it as the profile's game directory.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.model.LaunchProfile

private class ChooseGameDirAction(
    private val profile: LaunchProfile,
    private val app: AppController,
) : () -> Unit {
    override fun invoke() {
        // If no folder is picked, the profile is left untouched.
        chooseFolder("Choose the game folder for " + profile.name)?.let { dir ->
            app.instances.edit(profile.id, SetGameDirAction(dir))
        }
    }
}
