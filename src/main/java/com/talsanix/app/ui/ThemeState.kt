package com.talsanix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The active palette, observed by all composables. */
object ThemeState {
    /**
     * Compose state: assigning a palette recomposes every reader. Starts as overworld.
     */
    var palette by mutableStateOf(Palettes.Overworld)
}
