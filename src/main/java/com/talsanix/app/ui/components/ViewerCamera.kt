/*
 * Keeps orbit angles and zoom as Compose float state so readers recompose on change; front and
 * back reset only yaw and pitch, leaving zoom as is.
 */
package com.talsanix.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import kotlin.math.PI

/** Orbit camera state (yaw, pitch, zoom) with front and back presets. */
class ViewerCamera {
    var yaw by mutableFloatStateOf(DEFAULT_YAW)
    var pitch by mutableFloatStateOf(DEFAULT_PITCH)
    var zoom by mutableFloatStateOf(1f)

    fun front() {
        yaw = DEFAULT_YAW
        pitch = DEFAULT_PITCH
    }

    fun back() {
        // Half a turn past the front yaw, so it shows the rear.
        yaw = DEFAULT_YAW + PI.toFloat()
        pitch = DEFAULT_PITCH
    }

    companion object {
        const val DEFAULT_YAW = -0.45f
        const val DEFAULT_PITCH = 0.12f
    }
}
