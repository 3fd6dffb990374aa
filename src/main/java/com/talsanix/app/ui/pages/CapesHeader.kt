/*
 * A fixed title label that reads no state, so it never changes on recomposition.
 */
package com.talsanix.app.ui.pages

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.talsanix.app.ui.AdType

/** The full-row title over the capes of the Discover grid. */
@Composable
internal fun CapesHeader() {
    Text("Capes", style = AdType.label)
}
