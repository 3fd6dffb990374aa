/*
 * Draws the app's standard button as a Row with a rounded clip, a fill, a hover overlay and a
 * border. Three when-blocks choose the fill, the text and icon colour and the border from the
 * style and the outlined and emphasized flags. A single remembered interaction source feeds
 * hoverable and clickable, and its hover and press states drive the white overlay and the press
 * scale. A disabled button fades and ignores hover, press and click.
 */
package com.talsanix.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.States

/**
 * The app's button: a label with an optional leading [icon] in one of the four [ButtonStyle]s.
 * [outlined] drops the fill for a 1dp border in the style's colour, [emphasized] uses the soft
 * accent fill, and [compact] lowers it from 38dp to 32dp.
 */
@Composable
fun AdButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: ButtonStyle = ButtonStyle.SECONDARY,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    compact: Boolean = false,
    outlined: Boolean = false,
    emphasized: Boolean = false,
) {
    // Shared by hoverable and clickable so that both hover and press come from one stream. It is
    // remembered so the states survive recomposition.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    // Shrinks only while pressed and enabled, so a disabled button never moves. motionTween makes
    // this instant when reduce-motion is on.
    val scale by animateFloatAsState(if (pressed && enabled) States.PRESSED_SCALE else 1f, motionTween(Motion.FAST))
    // Order decides ties: outlined beats emphasized, and emphasized beats style. For example, an
    // outlined and emphasized PRIMARY button gets a transparent fill, not the soft accent.
    val fill: Brush = when {
        outlined -> SolidColor(Color.Transparent)
        emphasized -> SolidColor(AdColors.accentSoft)
        style == ButtonStyle.PRIMARY -> AdColors.accentGradient
        style == ButtonStyle.SECONDARY -> SolidColor(AdColors.surfaceRaised)
        style == ButtonStyle.DANGER -> SolidColor(AdColors.errorSurface)
        else -> SolidColor(Color.Transparent)
    }
    val content = when (style) {
        // onAccent is only for text on the accent gradient. An outlined or emphasized primary
        // button has no gradient behind it, so it falls back to the normal text colour.
        ButtonStyle.PRIMARY -> if (outlined || emphasized) AdColors.text else AdColors.onAccent
        ButtonStyle.DANGER -> AdColors.errorText
        else -> AdColors.text
    }
    // Secondary always has a hairline; an outlined primary or danger button has it in its own hue.
    val border = when {
        outlined && style == ButtonStyle.PRIMARY -> AdColors.accent
        outlined && style == ButtonStyle.DANGER -> AdColors.errorText.copy(alpha = 0.6f)
        // An outlined GHOST button also lands here and gets the neutral border. An emphasized
        // SECONDARY button loses its hairline.
        outlined || (style == ButtonStyle.SECONDARY && !emphasized) -> AdColors.border
        else -> Color.Transparent
    }
    // Scale and alpha come first so the whole button, border included, shrinks and fades. The clip
    // comes before both backgrounds so the fill and the hover overlay follow the control shape.
    // The padding is last so the click area covers the padding too. The ripple is turned off, so
    // scale and overlay are the only feedback.
    Row(
        modifier = modifier
            .scale(scale)
            .alpha(if (enabled) 1f else States.DISABLED_ALPHA)
            .heightIn(min = if (compact) 32.dp else 38.dp)
            .clip(AdShapes.control)
            .background(fill)
            .background(if (hovered && enabled) Color.White.copy(alpha = States.HOVER_OVERLAY) else Color.Transparent)
            .border(1.dp, border, AdShapes.control)
            .hoverable(interaction, enabled)
            .clickable(interaction, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = if (compact) 10.dp else 14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative (no description) and tinted like the label. The label stays on
        // one line and is cut with an ellipsis when space runs short.
        if (icon != null) Icon(icon, contentDescription = null, tint = content, modifier = Modifier.size(16.dp))
        Text(label, style = AdType.button, color = content, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
