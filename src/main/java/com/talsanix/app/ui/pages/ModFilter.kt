package com.talsanix.app.ui.pages

/**
 * Each entry carries its own display label; private, so only visible within this file.
 */
private enum class ModFilter(val label: String) {
    ALL("All"),
    ENABLED("Enabled"),
    DISABLED("Disabled"),
    WARNINGS("Warnings"),
    UPDATES("Updates")
}
