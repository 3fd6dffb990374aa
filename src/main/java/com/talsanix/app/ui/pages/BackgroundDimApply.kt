package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.app.state.AppController

internal class BackgroundDimApply(
    private val app: AppController,
    private val brightness: MutableState<Float>
) : () -> Unit {
    /**
     * Reads the brightness state when called, so the last value from BackgroundDimChange is saved.
     */
    override fun invoke() {
        app.updateAppearance { it.copy(backgroundBrightness = brightness.value) }
    }
}
