/*
 * Produces AppearanceSettings updates that invert the captured collapsed flag.
 */
package com.talsanix.app.ui.pages

import com.talsanix.core.model.AppearanceSettings

private class SectionCollapseToggle(private val collapsed: Boolean) : (AppearanceSettings) -> AppearanceSettings {
    /**
     * Other fields are copied unchanged, and collapsed true gives boostCollapsed false.
     */
    override fun invoke(appearance: AppearanceSettings) = appearance.copy(boostCollapsed = !collapsed)
}
