/*
 * Keeps at most five digits of the port input, so "25565x9" becomes "25565".
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

internal class SetupPortFilter(
    private val portState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        portState.value = input.filter(Char::isDigit).take(5)
    }

}
