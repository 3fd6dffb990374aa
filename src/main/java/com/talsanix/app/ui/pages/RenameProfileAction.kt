/*
 * Renames the profile using the name draft's value as read when the action runs, so the latest
 * typed text is used.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.app.state.AppController
import com.talsanix.core.model.LaunchProfile

private class RenameProfileAction(
    private val app: AppController,
    private val profile: LaunchProfile,
    private val nameState: MutableState<String>,
) : () -> Unit {
    override fun invoke() = rename(app, profile, nameState.value)
}
