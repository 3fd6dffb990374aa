/*
 * Draws a fixed-size square button holding just an icon. It uses the same hover overlay, disabled
 * fade and ripple-free click as the text button, driven by one interaction source. The icon is
 * scaled as a fixed share of the button size, so callers change size alone and the icon follows.
 */
package com.talsanix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.States

/** A square icon-only button of [size], its icon at a little over half that, tinted on hover. */
@Composable
fun AdIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = AdColors.textMuted,
    size: Dp = 32.dp,
) {
    // Remembered so the hover state survives recomposition. It is shared with clickable as well.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // The caller's modifier comes first, so anything it adds sits outside the fixed size, the clip
    // and the click area.
    Box(
        modifier
            .size(size)
            .alpha(if (enabled) 1f else States.DISABLED_ALPHA)
            .clip(AdShapes.control)
            .background(if (hovered && enabled) Color.White.copy(alpha = States.HOVER_OVERLAY) else Color.Transparent)
            .hoverable(interaction, enabled)
            .clickable(interaction, indication = null, enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The Dp is multiplied by a float: the 32dp default gives a 17.6dp icon, and a 40dp button
        // gives 22dp.
        Icon(icon, contentDescription, tint = tint, modifier = Modifier.size(size * ICON_SHARE))
    }
}

/**
 * The icon's size as a fraction of the button's size.
 */
private const val ICON_SHARE = 0.55f
