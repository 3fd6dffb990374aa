/*
 * Calls app.play.play() and adds no checks or state of its own.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController

private class PlayAction(private val app: AppController) : () -> Unit {
    override fun invoke() = app.play.play()
}
