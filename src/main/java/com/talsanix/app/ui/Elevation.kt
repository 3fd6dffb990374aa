package com.talsanix.app.ui

import androidx.compose.ui.unit.dp

/**
 * Talsanix elevation. One taxonomy for every card-like surface.
 */
object Elevation {
    /** Sits on the page. */
    val flat = 0.dp
    /** A card resting on the background. */
    val raised = 2.dp
    /** A card lifted above content. */
    val overlay = 12.dp
}
