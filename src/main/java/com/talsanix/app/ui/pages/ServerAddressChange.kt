package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

/** An address edited in the dialog, trimmed and capped at 120 characters. */
internal class ServerAddressChange(private val address: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        // Trimming first means surrounding spaces never count toward the 120-character cap.
        address.value = value.trim().take(MAX_LEN)
    }
}
