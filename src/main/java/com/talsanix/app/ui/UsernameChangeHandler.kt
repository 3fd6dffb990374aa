/*
 * Text-change handler that stores the input in the username state and marks the field as touched.
 */
package com.talsanix.app.ui

import androidx.compose.runtime.MutableState

internal class UsernameChangeHandler(private val username: MutableState<String>, private val touched: MutableState<Boolean>) : (String) -> Unit {
    override fun invoke(input: String) {
        // Keeps at most the first 16 characters, so a 20-character input is stored as its first
        // 16.
        username.value = input.take(16)
        touched.value = true
    }
}
