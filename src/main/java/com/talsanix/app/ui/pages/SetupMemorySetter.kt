/*
 * Stores the chosen memory amount, in megabytes, into its shared state.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

internal class SetupMemorySetter(
    private val memoryState: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(memoryMb: Int) {
        memoryState.value = memoryMb
    }

}
