/*
 * Copies each edit of the JVM arguments text into the shared draft state.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

private class JvmArgsChangeAction(private val jvmState: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        jvmState.value = text
    }
}
