package com.talsanix.app.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talsanix.app.state.AppController
import com.talsanix.app.state.NoticeKind
import com.talsanix.app.state.TaskStatus
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType

import kotlin.math.roundToInt
import kotlinx.coroutines.delay

//
//  TaskButton.kt — a primary action that turns into in-page progress while its task runs:
//  the button *becomes* progress, so you know something is happening and exactly where.
//  On success it shows a "Done" pill; if the run fails, the button turns red and says
//  "Retry".
//

/**
 * A status-aware button. Pass the task `title`, the idle `label`, and an `onStart` callback
 * that starts the task. While that task runs it shows progress (with a percentage when the
 * fraction is known, otherwise a spinner and "Downloading…"). On DONE it shows a
 * "✓ <doneLabel>" pill; on FAILED it turns red and reads "Retry".
 *
 * The idle state defaults to `ButtonStyle.PRIMARY` and the `AdIcons.download` icon,
 * i.e. install actions.
 */
@Composable
fun TaskButton(
    app: AppController,
    title: String,
    label: String,
    onStart: () -> Unit,
    /// Caption shown on success, e.g. "Installed". Defaults to "Installed".
    doneLabel: String = "Installed",
    /// Optional leading glyph for the idle button. Pass null for text-only
    /// controls that already carry their semantic label.
    icon: ImageVector? = AdIcons.download,
    style: ButtonStyle = ButtonStyle.PRIMARY,
    compact: Boolean = true
) {
    val status = app.tasks.status[title]
    val enter: FiniteAnimationSpec<Float> = motionTween()
    val exit: FiniteAnimationSpec<Float> = motionTween(Motion.FAST)

    // Transition only between the discrete visual states we render: idle, running,
    // done, and failed. Progress updates inside the same running task keep the same
    // branch, so streaming download progress updates the UI without re-running the transition.
    AnimatedContent(
        targetState = status?.state,
        transitionSpec = { (fadeIn(enter) + scaleIn(enter, initialScale = START_SCALE)).togetherWith(fadeOut(exit)) },
        contentAlignment = Alignment.CenterEnd,
        label = "task"
    ) { state ->
        when (state) {
            // No status entry for this title counts as idle, so the original label and icon are
            // shown.
            null -> AdButton(label, onStart, style = style, compact = compact, icon = icon)
            TaskStatus.State.RUNNING -> Running(app, title, compact)
            TaskStatus.State.DONE -> Done(doneLabel, compact)
            // Retry calls the same onStart, so a failed task is restarted under the same title
            // rather than by a separate callback.
            TaskStatus.State.FAILED -> AdButton("Retry", onStart, style = ButtonStyle.DANGER, compact = compact, icon = AdIcons.refresh)
            else -> {}
        }
    }
}

@Composable
private fun Running(app: AppController, taskName: String, compact: Boolean) {
    // The status is read again here because the animated content only receives the coarse state.
    // Progress changes recompose this row without starting a new transition.
    val status = app.tasks.status[taskName]
    val fraction = status?.fraction
    // These heights match the ones in Done, so switching from running to done keeps the control
    // the same height.
    val height = if (compact) 32.dp else 38.dp

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .heightIn(min = height)
            .clip(AdShapes.control)
            .background(AdColors.accentSoft)
            .border(1.dp, AdColors.accent.copy(alpha = 0.5f), AdShapes.control)
            .padding(horizontal = 10.dp)
    ) {
        // A null fraction means the total size is unknown. The indeterminate spinner is used then
        // instead of a guessed number.
        if (fraction != null) {
            // Known fraction → real progress + percent.
            CircularProgressIndicator(
                progress = fraction,
                modifier = Modifier.size(14.dp),
                color = AdColors.sage,
                strokeWidth = 2.dp
            )
            // The fraction is scaled by 100 and rounded, so 0.456 shows "46%". A value of 0.996
            // already reads "100%" while the task is still running.
            Text("${(fraction * PERCENT).roundToInt()}%", style = AdType.button, color = AdColors.text)
        } else {
            // Indeterminate → spinner + honest label (never a fake percentage).
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = AdColors.sage,
                strokeWidth = 2.dp
            )
            Text("Downloading…", style = AdType.button, color = AdColors.text)
        }
    }
}

@Composable
private fun Done(doneLabel: String, compact: Boolean) {
    // Keep these heights in step with Running to avoid a height jump on completion.
    val height = if (compact) 32.dp else 38.dp
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier
            .heightIn(min = height)
            .clip(AdShapes.control)
            .background(AdColors.surfaceRaised.copy(alpha = 0.9f))
            .padding(horizontal = 10.dp)
    ) {
        // The icon is decorative; the label next to it carries the meaning for accessibility.
        Icon(AdIcons.check, contentDescription = null, tint = AdColors.sage, modifier = Modifier.size(16.dp))
        Text(doneLabel, style = AdType.button, color = AdColors.text)
    }
}

private const val PERCENT = 100
private const val START_SCALE = 0.92f
/**
 * Each new toast stays visible for 4.5 seconds unless it is tapped first.
 */
private const val TOAST_MS = 4_500L

// Toast chrome.
private val MaxToastWidth = 420.dp
private val ToastHorizontalPadding = 14.dp
private val ToastVerticalPadding = 12.dp
private val ToastIconSize = 18.dp
private val ToastTextGap = 10.dp
private val ToastTitleMaxLines = 1
private val ToastMessageMaxLines = 2
private val ToastCardShape = AdShapes.card

/**
 * Background-task completion toast. Shown for a few seconds, then disappears; tapping it
 * dismisses it and opens the full Notifications list.
 */
@Composable
fun TaskToast(app: AppController, modifier: Modifier = Modifier) {
    // A null toast means nothing is shown; the null value also keys the effect below, which
    // cancels any pending timeout.
    val notice = app.notifications.toast
    // The last toast shown, kept once it clears so the card still draws while it fades and slides out.
    val last = remember { mutableStateOf(notice) }
    if (notice != null) last.value = notice

    // Every new toast restarts the display timeout. When it runs out, the toast is hidden
    // only if it has not been replaced by a newer one in the meantime.
    LaunchedEffect(notice?.id) {
        if (notice != null) {
            delay(timeMillis = TOAST_MS)
            // The id is read again after the delay, so a toast that replaced this one during the
            // wait is never cleared by the older timer.
            if (app.notifications.toast?.id == notice.id) app.notifications.toast = null
        }
    }

    // Both slides move by half the toast's own height, so it enters from and leaves toward the
    // bottom edge.
    AnimatedVisibility(
        visible = notice != null,
        modifier = modifier,
        enter = fadeIn(motionTween()) + slideInVertically(motionTween()) { it / 2 },
        exit = fadeOut(motionTween()) + slideOutVertically(motionTween()) { it / 2 }
    ) {
        // Tapping the card dismisses the toast and opens the persistent notification list.
        last.value?.let { current ->
            val isError = current.kind == NoticeKind.ERROR
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(ToastTextGap),
                modifier = Modifier
                    // Cap width so a long message cannot span a wide screen.
                    .widthIn(max = MaxToastWidth)
                    .clip(ToastCardShape)
                    .background(AdColors.surfaceRaised)
                    .border(
                        1.dp,
                        if (isError) AdColors.errorText.copy(alpha = 0.5f) else AdColors.border,
                        ToastCardShape
                    )
                    .clickable {
                        // Clearing the toast hides the card and changes the effect key to null,
                        // which cancels the pending timeout.
                        app.notifications.toast = null
                        app.notificationsOpen = true
                    }
                    .padding(horizontal = ToastHorizontalPadding, vertical = ToastVerticalPadding)
            ) {
                // Errors get a warning glyph and error tint; every other kind shares the check and
                // sage styling.
                Icon(
                    if (isError) AdIcons.warning else AdIcons.check,
                    contentDescription = null,
                    tint = if (isError) AdColors.errorText else AdColors.sage,
                    modifier = Modifier.size(ToastIconSize)
                )
                Column {
                    Text(current.title, style = AdType.title, maxLines = ToastTitleMaxLines, overflow = TextOverflow.Ellipsis)
                    // A blank message is skipped so a title-only toast does not leave an empty
                    // second line.
                    if (current.message.isNotBlank()) {
                        Text(
                            current.message,
                            style = AdType.secondary,
                            maxLines = ToastMessageMaxLines,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}
