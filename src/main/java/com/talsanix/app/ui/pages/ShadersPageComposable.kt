/*
 * Wraps the shaders page for an app controller in a composable lambda.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.Composable
import com.talsanix.app.state.AppController

internal fun shadersPageContent(app: AppController): @Composable () -> Unit =
    { ShadersPage(app) }
