/*
 * Pairs a Page with the ImageVector icon shown for it.
 */
package com.talsanix.app.ui.shell

import androidx.compose.ui.graphics.vector.ImageVector
import com.talsanix.app.state.Page

internal data class NavItem(val page: Page, val icon: ImageVector)
