/*
 * Returns a composable lambda that renders the shaders page, the same as shadersPageContent.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.Composable
import com.talsanix.app.state.AppController

internal fun shadersPageProfileContent(app: AppController): @Composable () -> Unit =
    { ShadersPage(app) }
