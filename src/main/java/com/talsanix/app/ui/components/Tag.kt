/*
 * Draws a one-line label as a pill. The caller's modifier is clipped to the pill shape, filled,
 * then padded, so the fill covers the padding and the text sits inset from the rounded edge. The
 * default background is the text colour at 12% alpha.
 */
package com.talsanix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.adFont

/** A small pill of text in [color] over a faint [background] of the same hue. */
@Composable
fun Tag(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = AdColors.textMuted,
    background: Color = color.copy(alpha = 0.12f),
) {
    // Long text is cut with an ellipsis rather than wrapping, so a tag is always one line tall.
    Text(
        text,
        modifier.clip(AdShapes.pill).background(background).padding(horizontal = 8.dp, vertical = 2.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = adFont,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
