/*
 * Stores each brightness value in shared state; BackgroundDimApply later reads and saves it.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

internal class BackgroundDimChange(
    private val brightness: MutableState<Float>
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        brightness.value = value
    }
}
