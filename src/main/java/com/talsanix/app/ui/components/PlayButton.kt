/*
 * Turns a PlayState into button text and draws a large launch button that also works as a progress
 * bar. playLabel gives fixed text for idle, failed and running states and hands Working states to
 * progressLabel. progressLabel uses the progress label when there is one and falls back to
 * stepLabel's phase wording when there is none. PlayButton shares one interaction source between
 * hover, press and click handling, and only Idle and Failed make it clickable. While working, a
 * known fraction draws an animated gradient sweep and an unknown one draws a pulsing overlay.
 */
package com.talsanix.app.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talsanix.app.state.PlayState
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.States
import com.talsanix.app.ui.adFont
import com.talsanix.core.service.PlayProgress
import com.talsanix.core.service.PlayStep

/** What the button says for the current status. */
fun playLabel(state: PlayState): String = when (state) {
    // Failed shows PLAY again, and PlayButton enables clicks for Failed too, so the same button
    // starts a new attempt.
    PlayState.Idle, is PlayState.Failed -> "PLAY"
    PlayState.Running -> "RUNNING"
    is PlayState.Working -> progressLabel(state.progress)
}

/**
 * Render a [PlayProgress] as a single marquee-sized line.
 *
 * - With a label while downloading with a known ratio: `label ` then
 *   `56% (184 / 327 MB)`.
 * - With a label otherwise: `label…`.
 * - Without a label at all: phase-only fallback (`Checking…`, …).
 *
 * The `%` is truncated to a whole number. Bytes shown in `/ 1 MB`
 * units (`1_048_576` bytes).
 */
fun progressLabel(progress: PlayProgress): String {
    val label = progress.label
    return if (label != null) {
        val ratio = progress.fraction
        // Byte figures appear only while downloading with a known fraction; every other labelled
        // case gets just the label and an ellipsis.
        if (progress.step == PlayStep.DOWNLOADING && ratio != null) {
            // Dividing by 1,048,576 turns bytes into MB; with whole-number counts the remainder is
            // dropped, so 193,000,000 bytes shows as 184.
            val mega = 1_048_576
            // toInt truncates, so a ratio of 0.569 shows 56 and 0.999 shows 99; 100 appears only
            // at a ratio of exactly 1.0.
            val percent = (ratio * 100).toInt()
            val done = progress.bytesDone
            val total = progress.bytesTotal
            "$label $percent% (${done / mega} / ${total / mega} MB)"
        } else {
            "$label…"
        }
    } else {
        // With no label, the text comes from the phase and its flags alone.
        stepLabel(progress)
    }
}

/** Fallback when [PlayProgress.label] is `null`. */
private fun stepLabel(progress: PlayProgress): String = when (progress.step) {
    // The repairing flag switches to wording that signals a full check of every file.
    PlayStep.CHECKING -> if (progress.repairing) "Checking every file…" else "Checking…"
    // Names the item being installed when one is set, otherwise shows the generic text.
    PlayStep.INSTALLING -> progress.installing?.let { "Installing $it…" } ?: "Installing…"
    PlayStep.STARTING -> "Starting…"
    PlayStep.DOWNLOADING -> {
        val verb = if (progress.repairing) "Repairing" else "Downloading"
        val ratio = progress.fraction
        // Without a measurable fraction, only the verb is shown, with no percent or sizes.
        if (ratio == null) {
            "$verb…"
        } else {
            // Uses the same MB conversion and truncation as progressLabel, so both paths format
            // numbers alike.
            val mega = 1_048_576
            val percent = (ratio * 100).toInt()
            "$verb $percent% (${progress.bytesDone / mega} / ${progress.bytesTotal / mega} MB)"
        }
    }
}

/**
 * The hero button, drawn far larger than anything around it.
 *
 * While a phase runs, the button becomes its own progress bar:
 * a filled sweep behind the label shows how far the download has
 * come, and a slow pulse means activity with no measurable fraction.
 */
@Composable
fun PlayButton(
    state: PlayState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.width(360.dp),
) {
    // Hoverable and clickable share this one source, so hover and press states come from the same
    // pointer events.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val hovered by interactionSource.collectIsHoveredAsState()
    // Enabled controls clicking, the background, the icon, the text colour, the letter spacing and
    // the hover overlay.
    val enabled = state is PlayState.Idle || state is PlayState.Failed
    // Shrinks on press only while enabled, so a busy button does not react to touches; otherwise
    // it eases back to full size.
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) States.PRESSED_SCALE else 1f,
        animationSpec = tween(durationMillis = Motion.FAST),
    )
    val label = playLabel(state)

    // Null both outside Working and for Working without a fraction; the animated value then heads
    // to 0.
    val fraction = (state as? PlayState.Working)?.progress?.fraction
    // A 250 ms tween smooths jumps between progress updates, e.g. 0.2 to 0.5 grows the sweep over
    // a quarter second.
    val shownFraction by animateFloatAsState(
        targetValue = fraction ?: 0f,
        animationSpec = tween(durationMillis = 250),
    )

    // The clip comes before the background, so the fill and every child overlay stay inside the
    // card shape.
    Box(
        modifier = modifier
            .height(72.dp)
            .scale(scale)
            .clip(AdShapes.card)
            .background(
                if (enabled) AdColors.accentGradient else SolidColor(AdColors.surfaceRaised),
            )
            .hoverable(interactionSource = interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        if (state is PlayState.Working) {
            // A known fraction draws the gradient sweep over the raised surface colour used while
            // disabled.
            if (fraction != null) {
                // The accent gradient IS the bar: it sweeps from the
                // left edge to the fraction.
                Box(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(shownFraction)
                        .align(Alignment.CenterStart)
                        .background(AdColors.accentGradient),
                )
            } else {
                // Alpha swings between 0.35 and 0.75 over 900 ms and then back, marking activity
                // with no measurable fraction.
                val pulse = rememberInfiniteTransition()
                val alpha by pulse.animateFloat(
                    initialValue = 0.35f,
                    targetValue = 0.75f,
                    animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
                )
                Box(
                    Modifier
                        .fillMaxSize()
                        .alpha(alpha)
                        .background(AdColors.accentSoft),
                )
            }
        }
        // The faint white overlay lightens the button on hover, only when it can be clicked.
        if (enabled && hovered) {
            Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.06f)))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The play icon and its spacing appear only in clickable states.
            if (enabled) {
                Icon(
                    AdIcons.playFilled,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = AdColors.onAccent,
                )
                Spacer(Modifier.width(10.dp))
            }
            // The smaller 15 sp size applies only to Working states, since those are neither
            // enabled nor Running; Running keeps 22 sp.
            Text(
                text = label,
                color = if (enabled) AdColors.onAccent else AdColors.text,
                // Progress text is long, so it gets a smaller size.
                fontSize = if (!enabled && state != PlayState.Running) 15.sp else 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = adFont,
                letterSpacing = if (enabled) 3.sp else 0.sp,
            )
        }
    }
}
