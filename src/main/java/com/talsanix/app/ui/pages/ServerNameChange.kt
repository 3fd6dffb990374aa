package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

/** A name edited in the dialog, capped at 120 characters. */
internal class ServerNameChange(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        // Longer input, including pasted text, keeps only its first 120 characters.
        name.value = value.take(MAX_LEN)
    }
}
