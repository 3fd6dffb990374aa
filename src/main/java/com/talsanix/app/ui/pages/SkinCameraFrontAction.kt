/*
 * Zero-argument callback that forwards each call to front() on its ViewerCamera.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.ui.components.ViewerCamera

private class SkinCameraFrontAction(private val camera: ViewerCamera) : () -> Unit {
    override fun invoke(): Unit = camera.front()
}
