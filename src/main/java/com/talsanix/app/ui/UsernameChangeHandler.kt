package com.talsanix.app.ui

import androidx.compose.runtime.MutableState

internal class UsernameChangeHandler(private val username: MutableState<String>, private val touched: MutableState<Boolean>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Longer input is cut, not rejected: a 20-character paste keeps its first 16.
        username.value = it.take(16)
        touched.value = true
    }
}
