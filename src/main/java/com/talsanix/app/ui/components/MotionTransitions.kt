/*
 * Holds the app's shared motion settings. A composition local carries the reduce-motion flag,
 * motionTween gives tweens that turn instant when it is on, riseThrough builds the content
 * transition, and SwitchContent applies it through AnimatedContent.
 */
package com.talsanix.app.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Reduce motion: when true, no transition moves or scales. */
val LocalReduceMotion: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** A tween that collapses to instant when reduce-motion is on, else uses the standard easing. */
@Composable
fun <T> motionTween(ms: Int = Motion.MEDIUM, delay: Int = 0): FiniteAnimationSpec<T> =
    if (LocalReduceMotion.current) tween(0, 0) else tween(ms, delay, Motion.standard)

/**
 * The new content fades in while rising slightly from below and scaling up;
 * the outgoing content fades out.
 * Honors reduce-motion by collapsing to an instant fade.
 */
fun <T> AnimatedContentTransitionScope<T>.riseThrough(reduceMotion: Boolean): ContentTransform =
    if (reduceMotion) {
        // Both sides still run as zero-length tweens, so content swaps in a single frame with no
        // movement or scaling.
        fadeIn(tween(0, 0)) togetherWith fadeOut(tween(0, 0))
    } else {
        (fadeIn(tween(Motion.MEDIUM, delayMillis = 60, easing = Motion.standard)) +
            slideInVertically(
                animationSpec = tween(Motion.SLOW, easing = Motion.emphasized),
                initialOffsetY = { it / RISE_FRACTION }
            ) +
            scaleIn(
                animationSpec = tween(Motion.SLOW, easing = Motion.emphasized),
                initialScale = 0.985f
            )) togetherWith
            // The 120 ms fade-out overlaps the incoming fade, which starts at 60 ms, by 60 ms.
            fadeOut(tween(Motion.FAST, easing = Motion.standard)) using
            // Without clipping, the rising, scaling content can draw past bounds while the size
            // changes.
            SizeTransform(clip = false)
    }

/**
 * Switches between discrete states with the [riseThrough] transition.
 * [fillSpace] makes the content Column fill the whole space, otherwise only
 * the width. Same-state updates recompose in place — the transition only
 * fires when the target state changes.
 */
@Composable
fun <T> SwitchContent(
    target: T,
    modifier: Modifier = Modifier,
    fillSpace: Boolean = true,
    content: @Composable ColumnScope.(T) -> Unit,
) {
    // Read here because the transitionSpec lambda is not composable and cannot read a composition
    // local.
    val reduce = LocalReduceMotion.current
    // The transition runs only when target is no longer equal to the last one, so an equal target
    // recomposes in place.
    AnimatedContent(
        targetState = target,
        modifier = modifier,
        transitionSpec = { riseThrough(reduce) },
        contentAlignment = Alignment.TopStart,
        label = "switch"
    ) { t ->
        Column(if (fillSpace) Modifier.fillMaxSize() else Modifier.fillMaxWidth()) {
            // Pass t, not target, so outgoing content keeps drawing its own state while it fades
            // out.
            content(t)
        }
    }
}

/**
 * Content moves up from 1/40 of its own height, so a 400 px tall block starts 10 px low. Integer
 * division gives no offset for heights under 40 px.
 */
private const val RISE_FRACTION = 40
