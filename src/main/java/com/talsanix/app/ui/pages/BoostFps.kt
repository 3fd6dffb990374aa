/*
 * Draws a collapsible BOOST FPS panel that lets the player pick an optimisation profile or turn it
 * off. BoostFpsSection reads app.optimisation and renders the header. When open, it can also show
 * a notice and a button that switches to the supported client before starting play. BoostBody adds
 * the intro notice and one ProfileCard for every OptimisationProfile entry, laid out in a column
 * or a row depending on width. All selection changes go through opt.select, and the selection
 * controls are disabled while app.play.isBusy is true.
 */
package com.talsanix.app.ui.pages

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talsanix.app.state.AppController
import com.talsanix.app.state.ProfileStatus
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.FireoutBrand
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.AdIconButton
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.app.ui.components.motionTween
import com.talsanix.core.modpacks.OptimisationProfile

/** Width below which the two profile cards stack instead of sitting side by side. */
private val STACK_BELOW = 520.dp

/**
 * BOOST FPS panel: a collapsible section for choosing one of the
 * optimisation profiles.
 */
@Composable
fun BoostFpsSection(app: AppController, modifier: Modifier = Modifier) {
  val opt = app.optimisation
  // Because this return comes before the LaunchedEffect, an unavailable optimisation service draws
  // nothing and never triggers a refresh.
  if (!opt.available) return

  // Keyed on Unit, so the refresh runs once when the section enters composition, not on every
  // recomposition.
  LaunchedEffect(Unit) { opt.refresh() }

  val selected = opt.selected
  // Locking disables the profile cards, Turn off and the play button below; the chevron and Not
  // now stay usable while play is busy.
  val locked = app.play.isBusy
  // Collapse state is stored with the appearance settings.
  val collapsed = app.appearance.boostCollapsed
  // The chevron turns a quarter turn from its resting angle when collapsed and animates back to 0
  // when opened.
  val chevron by animateFloatAsState(
    if (collapsed) -90f else 0f,
    motionTween(),
    label = "boostChevron",
  )

  // widthIn before fillMaxWidth lets the panel fill its parent only up to 760dp; on a 1000dp
  // parent it stays 760dp wide.
  Column(
    modifier
      .widthIn(max = 760.dp)
      .fillMaxWidth()
      .clip(AdShapes.card)
      .background(AdColors.panel)
      .border(1.dp, AdColors.border.copy(alpha = 0.6f), AdShapes.card)
      .padding(Space.l),
    verticalArrangement = Arrangement.spacedBy(Space.m),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) {
        Text("BOOST FPS", style = AdType.label.copy(color = AdColors.sage))
        // While collapsed, the subtitle names the active profile.
        Text(
          if (collapsed) selected?.let { "${it.displayName} is on" } ?: "Off"
          else "Choose how you want to experience Minecraft.",
          style = AdType.secondary,
        )
      }

      // Turn the active profile off without opening the panel.
      if (selected != null) {
        AdButton(
          "Turn off",
          onClick = { opt.select(null) },
          style = ButtonStyle.GHOST,
          enabled = !locked,
          compact = true,
        )
      }
      // The toggle writes the negation of the collapsed value read in this composition; that new
      // value then drives both the chevron angle and the body's visibility.
      AdIconButton(
        icon = AdIcons.chevronDown,
        contentDescription =
          if (collapsed) "Show BOOST FPS" else "Minimise BOOST FPS",
        onClick = { app.updateAppearance { it.copy(boostCollapsed = !collapsed) } },
        modifier = Modifier.graphicsLayer { rotationZ = chevron },
      )
    }

    AnimatedVisibility(
      visible = !collapsed,
      enter = fadeIn(motionTween()) + expandVertically(motionTween()),
      exit = fadeOut(motionTween(120)) + shrinkVertically(motionTween()),
    ) {
    Column(verticalArrangement = Arrangement.spacedBy(Space.m)) {
    // When the chosen profile is not active for the launch profile,
    // explain what PLAY starts and offer to play the supported version.
    val profile = app.settings.profile
    // Both values must be present; with no launch profile the mismatch notice is skipped entirely.
    if (selected != null && profile != null) {
      val active = opt.activeFor(profile)
      // A null result from activeFor is the mismatch case, so the notice and the play button
      // appear only then.
      if (active == null) {
        InlineNotice(
          "BOOST FPS runs on Minecraft 1.21.11. " +
            "${profile.name} plays ${profile.version.label}, so PLAY starts that.",
          false,
        )
        // The trailing () invokes the function returned by SelectAdClientProfile before
        // app.play.play(), so play starts only after that switch has run.
        AdButton(
          "Play 1.21.11 with ${selected.displayName}",
          onClick = { SelectAdClientProfile(app, opt, selected)(); app.play.play() },
          enabled = !locked,
          compact = true,
        )
      }
    }

    // BoostBody receives the same selected and locked values, so the cards agree with the header
    // about the active profile and the lock.
    BoostBody(app = app, selected = selected, locked = locked)
    }
    }
  }
}

/** Intro notice and the profile cards. */
@Composable
private fun BoostBody(
  app: AppController,
  selected: OptimisationProfile?,
  locked: Boolean,
) {
  val opt = app.optimisation
  Column(verticalArrangement = Arrangement.spacedBy(Space.m)) {
    // Visibility follows opt.introVisible, so once dismissIntro changes that state the notice
    // animates out rather than vanishing.
    AnimatedVisibility(
      visible = opt.introVisible,
      enter = fadeIn(motionTween()) + expandVertically(motionTween()),
      exit = fadeOut(motionTween(120)) + shrinkVertically(motionTween()),
    ) {
      Row(
        Modifier
          .fillMaxWidth()
          .clip(AdShapes.card)
          .background(AdColors.surfaceRaised.copy(alpha = 0.7f))
          .border(1.dp, AdColors.copper.copy(alpha = 0.45f), AdShapes.card)
          .padding(horizontal = Space.l, vertical = Space.m),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Column(Modifier.weight(1f)) {
          Text("Make Minecraft feel smoother.", style = AdType.title)
          Text(
            "Choose between maximum FPS or a balanced experience with useful " +
              "quality-of-life features. Both use your profile's worlds, settings " +
              "and servers, with Fireout Client's HUD in game.",
            style = AdType.secondary,
          )
        }
        // Not now is not tied to the play lock, so the intro can be dismissed while play is busy.
        AdButton("Not now", onClick = opt::dismissIntro, style = ButtonStyle.GHOST, compact = true)
      }
    }

    // Below STACK_BELOW the two cards stack rather than shrink.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
      // At a maxWidth of 500dp the cards stack; at 600dp they sit side by side.
      val stack = maxWidth < STACK_BELOW
      // Taking the modifier as a parameter lets one card list serve both layouts: fillMaxWidth
      // when stacked, weight(1f) in the row.
      val cards: @Composable (Modifier) -> Unit = { cardModifier ->
        OptimisationProfile.entries.forEach { profile ->
          ProfileCard(
            profile = profile,
            selected = selected == profile,
            status = opt.status(profile),
            enabled = !locked,
            modifier = cardModifier,
            onSelect = { opt.select(profile) },
          )
        }
      }
      if (stack) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.m)) {
          cards(Modifier.fillMaxWidth())
        }
      } else {
        Row(
          horizontalArrangement = Arrangement.spacedBy(Space.m),
          verticalAlignment = Alignment.Top,
        ) {
          // weight(1f) is resolved in the Row's scope here, so every card gets an equal share of
          // the width left after spacing.
          cards(Modifier.weight(1f))
        }
      }
    }
  }
}

/**
 * The whole card is the click target and calls onSelect; its colours and border, not a ripple,
 * show hover and selection.
 */
@Composable
internal fun ProfileCard(
  profile: OptimisationProfile,
  selected: Boolean,
  status: ProfileStatus,
  enabled: Boolean,
  modifier: Modifier,
  onSelect: () -> Unit,
) {
  // One interaction source feeds both hoverable and clickable, so the hover state read here
  // matches the pointer the click handler sees.
  val interaction = remember { MutableInteractionSource() }
  val hovered by interaction.collectIsHoveredAsState()
  // Only PURE_FPS gets the obsidian fill, performance icon, sage tint and bolder, wider-spaced
  // name; every other profile gets the dark forest and copper styling.
  val pure = profile == OptimisationProfile.PURE_FPS

  // Each profile has its own brand fill, strengthened on hover and
  // more so when selected.
  val base = if (pure) FireoutBrand.obsidian else FireoutBrand.darkForest
  // Selection outranks hover, so a selected card under the pointer stays at 0.96 rather than 0.92.
  val fillAlpha = when {
    selected -> 0.96f
    hovered -> 0.92f
    else -> 0.82f
  }
  val fill by animateColorAsState(base.copy(alpha = fillAlpha), motionTween(), label = "boostFill")
  // The edge colour follows the same precedence as the fill, and a selected card also gets a 2dp
  // border instead of 1dp.
  val edge by animateColorAsState(
    when {
      selected -> FireoutBrand.ashSage
      hovered -> FireoutBrand.moss
      else -> AdColors.border
    },
    motionTween(),
    label = "boostEdge",
  )

  // With enabled false, both hover tracking and clicks stop, so a locked card keeps its resting or
  // selected look.
  Column(
    modifier
      .clip(AdShapes.card)
      .background(fill)
      .border(if (selected) 2.dp else 1.dp, edge, AdShapes.card)
      .hoverable(interaction, enabled)
      .clickable(interactionSource = interaction, indication = null, enabled = enabled) { onSelect() }
      .padding(Space.l),
    verticalArrangement = Arrangement.spacedBy(Space.s),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      ProfileIcon(
        icon = if (pure) AdIcons.performance else AdIcons.star,
        tint = if (pure) FireoutBrand.ashSage else FireoutBrand.emberCopper,
      )
      Box(Modifier.weight(1f))
      SelectionMark(selected)
    }
    Text(
      profile.displayName,
      // The profile name is the loudest text on the card.
      style = AdType.section.copy(
        color = FireoutBrand.boneWhite,
        fontSize = 17.sp,
        fontWeight = if (pure) FontWeight.Bold else FontWeight.SemiBold,
        letterSpacing = if (pure) 1.2.sp else 0.6.sp,
      ),
    )
    Text(
      profile.tagline,
      style = AdType.secondary.copy(color = FireoutBrand.boneWhite.copy(alpha = 0.72f)),
    )
    // This 2dp box adds to the column's Space.s gaps on both sides, pushing the status line
    // slightly further down.
    Box(Modifier.height(2.dp))
    StatusLine(status, selected)
  }
}

/** The small brand glyph shown on each profile card. */
@Composable
private fun ProfileIcon(icon: ImageVector, tint: Color) {
  Box(
    Modifier
      .size(34.dp)
      .clip(AdShapes.control)
      .background(Color.White.copy(alpha = 0.05f)),
    contentAlignment = Alignment.Center,
  ) {
    // The null content description makes the icon decorative; the profile name beside it carries
    // the meaning.
    Icon(icon, null, Modifier.size(18.dp), tint = tint)
  }
}

@Composable
private fun SelectionMark(selected: Boolean) {
  // An unselected mark has a transparent fill and only a muted outline; selecting it animates the
  // fill to ash sage.
  val fill by animateColorAsState(
    if (selected) FireoutBrand.ashSage else Color.Transparent,
    motionTween(),
    label = "mark",
  )
  Box(
    Modifier
      .size(22.dp)
      .clip(CircleShape)
      .background(fill)
      .border(1.5.dp, if (selected) FireoutBrand.ashSage else AdColors.textMuted, CircleShape),
    contentAlignment = Alignment.Center,
  ) {
    if (selected) {
      // The check and its "Selected" description exist only in the selected state, so screen
      // readers hear nothing for unselected cards.
      Icon(AdIcons.check, "Selected", Modifier.size(14.dp), tint = FireoutBrand.obsidian)
    }
  }
}

/** Status dot and text for a profile card. */
@Composable
private fun StatusLine(status: ProfileStatus, selected: Boolean) {
  // The when covers every ProfileStatus case to produce a text and tone pair; because + binds
  // tighter than to, the whole concatenated string is paired with the tone. A selected
  // NotDownloaded with a known size reads "Not downloaded · <size> · downloads when you press
  // PLAY"; a null sizeBytes drops the size segment.
  val (text, tone) =
    when (status) {
      ProfileStatus.Checking -> "Checking…" to AdColors.textMuted
      is ProfileStatus.NotDownloaded ->
        "Not downloaded" +
          (status.sizeBytes?.let { " · ${formatBytes(it)}" } ?: "") +
          (if (selected) " · downloads when you press PLAY" else "") to AdColors.textMuted
      is ProfileStatus.Installed ->
        "Installed · v${status.version}" to FireoutBrand.ashSage
      is ProfileStatus.UpdateAvailable ->
        "Update ready · v${status.installed} → v${status.latest}" to FireoutBrand.emberCopper
      is ProfileStatus.NeedsRepair ->
        "Files need repair · fixed on PLAY" to FireoutBrand.emberCopper
      // An unreachable download service is still shown as not downloaded, with the reason
      // appended.
      ProfileStatus.Unavailable ->
        "Not downloaded · can't reach the download service" to AdColors.textMuted
    }
  Row(verticalAlignment = Alignment.CenterVertically) {
    // The dot uses the same tone as the text, which still names the state, so colour is not the only cue.
    Box(Modifier.size(6.dp).clip(CircleShape).background(tone))
    Box(Modifier.width(8.dp))
    Text(text, style = AdType.secondary.copy(color = tone, fontSize = 12.sp))
  }
}
