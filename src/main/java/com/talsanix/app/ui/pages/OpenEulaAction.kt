package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.RowScope
import java.awt.Desktop
import java.net.URI

internal class OpenEulaAction(
    private val scope: RowScope,
) : () -> Unit {
    /**
     * Opens the fixed EULA address in the desktop's default browser.
     */
    override fun invoke() {
        // Failures to open the browser are ignored.
        runCatching {
            Desktop.getDesktop().browse(URI("https://aka.ms/MinecraftEULA"))
        }
    }

}
