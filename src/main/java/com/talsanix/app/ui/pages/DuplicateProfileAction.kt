/*
 * Asks app.instances to duplicate the captured profile, passing only its id and not the profile
 * object.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.model.LaunchProfile

private class DuplicateProfileAction(
    private val app: AppController,
    private val profile: LaunchProfile,
) : () -> Unit {
    override fun invoke() {
        app.instances.duplicate(profile.id)
    }
}
