package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.RowScope

internal class OpenEulaAction(
    private val scope: RowScope,
) : () -> Unit {
    /**
     * Opens the fixed EULA address in the desktop's default browser.
     */
    override fun invoke() {
        // Failures to open the browser are ignored.
        browse("https://aka.ms/MinecraftEULA")
    }

}
