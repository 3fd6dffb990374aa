/*
 * A callable that navigates the app to the play page when invoked.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.Page

internal class ShadersOpenPlay(private val app: AppController) : () -> Unit {
    override fun invoke() { app.navigate(Page.PLAY) }
}
