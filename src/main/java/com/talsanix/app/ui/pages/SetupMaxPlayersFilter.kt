/*
 * Keeps only the digits of the max-players input, at most three, so "1a2b34" becomes "123".
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

internal class SetupMaxPlayersFilter(
    private val maxPlayersState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        maxPlayersState.value = input.filter(Char::isDigit).take(3)
    }

}
