package com.talsanix.app.ui.shell

import com.talsanix.core.model.AppearanceSettings

/**
 * Settings update that sets the sidebar's collapsed flag to the opposite of
 * [collapsed].
 */
internal fun SidebarCollapse(
    collapsed: Boolean,
) =
    { settings: AppearanceSettings -> settings.copy(sidebarCollapsed = !collapsed) }
