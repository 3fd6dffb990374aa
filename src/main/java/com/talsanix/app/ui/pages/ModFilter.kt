package com.talsanix.app.ui.pages

/**
 * Each entry carries its own display label.
 */
internal enum class ModFilter(val label: String) {
    ALL("All"),
    ENABLED("Enabled"),
    DISABLED("Disabled"),
    WARNINGS("Warnings"),
    UPDATES("Updates")
}
