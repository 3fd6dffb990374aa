/*
 * Draws one selectable skin card for a grid. The card loads the skin's file through
 * rememberSkinFile and reports a failed load through onUnusable. Its fill, border and scale are
 * animated from the hover and active states. The body switches between a placeholder while the
 * file loads, an error text when loading failed, and the skin figure once a path is available. One
 * interaction source is created per card and is shared by hoverable and clickable, so both see the
 * same pointer events.
 */
package com.talsanix.app.ui.pages

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.talsanix.app.state.AppController
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.SkinFigure
import com.talsanix.app.ui.components.motionTween
import com.talsanix.core.skin.OnlineSkin
import java.nio.file.Path

/**
 * The caller decides whether the card is active. The card only shows that state and calls onClick;
 * it never changes the selection itself.
 */
@Composable
internal fun SkinCard(
  app: AppController,
  skin: OnlineSkin,
  active: Boolean,
  onUnusable: () -> Unit,
  onClick: () -> Unit,
) {
  // A null file means loading has not finished; otherwise it holds a success or a failure.
  val file = rememberSkinFile(app, skin)
  // Reports a skin whose file could not be loaded.
  LaunchedEffect(file) { if (file?.isFailure == true) onUnusable() }

  // Hover tracking and the click share this source, and the click shows no ripple.
  val hover = remember { MutableInteractionSource() }
  // hovered is true while the pointer is over the card, and it drives all three animations below.
  val hovered by hover.collectIsHoveredAsState()
  // Being active outranks hovering, so a selected card keeps its accent fill under the pointer.
  val fill by animateColorAsState(
    when {
      active -> AdColors.accentSoft
      hovered -> AdColors.surfaceRaised
      else -> AdColors.panel
    },
    motionTween(),
    label = "cardFill",
  )
  // The border is half-faded when idle, accent at 0.6 alpha on hover and fully opaque when active.
  val edge by animateColorAsState(
    if (!active && !hovered) AdColors.border.copy(alpha = 0.5f)
    else AdColors.accent.copy(alpha = if (active) 1f else 0.6f),
    motionTween(),
    label = "cardEdge",
  )
  // A 3% scale on hover, applied through the graphics layer, so neighbouring cards are not re-laid
  // out.
  val lift by animateFloatAsState(if (hovered) 1.03f else 1f, motionTween(), label = "cardLift")

  // Modifier order matters here. graphicsLayer comes first, so the clip, fill, border and hit area
  // all scale together. The clip comes before background, so the fill follows the control shape.
  // Padding comes last, so it insets only the content and the whole card stays clickable.
  Column(
    Modifier
      .graphicsLayer { scaleX = lift; scaleY = lift }
      .clip(AdShapes.control)
      .background(fill)
      .border(1.dp, edge, AdShapes.control)
      .hoverable(hover)
      .clickable(indication = null, interactionSource = hover, onClick = onClick)
      .padding(Space.s),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The fixed height keeps the card the same size whether it shows the placeholder, the error or
    // the figure.
    Box(
      Modifier.fillMaxWidth().height(SKIN_FIGURE_SIZE),
      contentAlignment = Alignment.Center,
    ) {
      // file is checked for null first, so the smart cast lets the later branches read isFailure
      // and getOrNull without another null check.
      when {
        file == null -> Text("…", style = AdType.secondary)
        file.isFailure -> Text("Not a valid skin", style = AdType.secondary)
        else -> SkinFigure(file.getOrNull(), Modifier.fillMaxSize().padding(Space.s))
      }
    }
  }
}
