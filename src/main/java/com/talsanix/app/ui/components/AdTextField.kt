/*
 * Wraps BasicTextField in a decoration box that stacks the label, a bordered input box and an
 * error line. One remembered interaction source feeds the field and its focus state. The frame
 * colour comes from the error, then focus. A preview key handler catches Enter before the field
 * sees it, to call onSubmit.
 */
package com.talsanix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType

/**
 * A text field with its [label] above, an optional [placeholder] while empty and an [error] line
 * below in the error colour. In a single-line field Enter calls [onSubmit] when one is given.
 */
@Composable
fun AdTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String = "",
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    error: String? = null,
    singleLine: Boolean = true,
    onSubmit: (() -> Unit)? = null,
) {
    // Passed to BasicTextField as its interaction source, so focus changes in the field reach
    // focused.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // An error frame wins even while the field has focus, so an error stays visible as the user
    // types.
    val frame = when {
        error != null -> AdColors.errorText
        focused -> AdColors.accent
        else -> AdColors.border
    }
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        // The caller's modifier sits on the field itself, so a focusRequester or weight applies to it.
        modifier = modifier.onPreviewKeyEvent { event ->
            val submit = onSubmit != null && singleLine && event.key == Key.Enter && event.type == KeyEventType.KeyDown
            if (submit) onSubmit?.invoke()
            // Returning true consumes Enter, so the single-line field doesn't get it. Every other
            // key returns false and goes through to the field.
            submit
        },
        singleLine = singleLine,
        textStyle = AdType.body,
        cursorBrush = SolidColor(AdColors.accent),
        interactionSource = interaction,
        decorationBox = { inner ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // An empty label draws nothing, so no caption row or spacing is added above the
                // box.
                if (label.isNotEmpty()) Text(label, style = AdType.caption)
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = if (singleLine) 38.dp else 76.dp)
                        .clip(AdShapes.control)
                        .background(AdColors.surface)
                        .border(1.dp, frame, AdShapes.control)
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart,
                ) {
                    // The placeholder is drawn under the real input in the same Box and goes away
                    // once value has any characters.
                    if (value.isEmpty() && placeholder != null) {
                        Text(placeholder, style = AdType.body.copy(color = AdColors.textMuted), maxLines = 1)
                    }
                    // inner is the editable text itself. Calling it here places it inside the
                    // framed, padded box.
                    inner()
                }
                // Only a non-null error adds this line, so an empty error string still adds a line
                // and turns the frame red.
                if (error != null) Text(error, style = AdType.caption.copy(color = AdColors.errorText))
            }
        },
    )
}
