/*
 * Suspending effect that requests focus through the held FocusRequester, discarding any exception
 * the request throws.
 */
package com.talsanix.app.ui

import androidx.compose.ui.focus.FocusRequester

internal class RequestFocusEffect(private val focus: FocusRequester) {
    suspend operator fun invoke() {
        runCatching {
            focus.requestFocus() }
    }
}
