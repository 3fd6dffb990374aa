/*
 * Three theme identifiers, each carrying a display label that matches its capitalised name.
 */
package com.talsanix.app.ui

enum class ThemeId(val label: String) {
    OVERWORLD("Overworld"), NETHER("Nether"), END("End")
}
