/*
 * Wraps a controller so the mods page can be handed around as a callable composable object.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.Composable
import com.talsanix.app.state.AppController

/**
 * Delegates to ModsPage with the same controller on every call.
 */
private class ModsPageContent(private val app: AppController) {
    @Composable
    operator fun invoke() = ModsPage(app)
}
