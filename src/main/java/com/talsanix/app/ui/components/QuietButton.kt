package com.talsanix.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A borderless button for a low-key action such as Cancel or Back. An [AdButton] in [ButtonStyle.GHOST]. */
@Composable
fun QuietButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    AdButton(text, onClick, modifier, ButtonStyle.GHOST, enabled = enabled)

/** The same button with the click handler last, for a trailing lambda. */
@Composable
fun QuietButton(text: String, enabled: Boolean = true, onClick: () -> Unit) =
    QuietButton(text, onClick, enabled = enabled)
