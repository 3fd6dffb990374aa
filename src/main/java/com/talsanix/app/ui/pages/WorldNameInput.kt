/*
 * Stores each edit of the name text, dropping characters past the first MAX_NAME.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

internal class WorldNameInput(
    private val nameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) { nameState.value = input.take(MAX_NAME) }
}
