/*
 * Callable that writes the chosen Source into a shared MutableState, overwriting the previously
 * selected source.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

/** Sets the selected source. */
internal class SourceSelectHandler(
    private val sourceState: MutableState<Source>,
) : (Source) -> Unit {
    override fun invoke(src: Source) {
        sourceState.value = src
    }
}
