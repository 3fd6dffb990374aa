package com.talsanix.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The main action of a screen or dialog. An [AdButton] in [ButtonStyle.PRIMARY]. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    AdButton(text, onClick, modifier, ButtonStyle.PRIMARY, enabled = enabled)

/** The same button with the click handler last, for a trailing lambda. */
@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) =
    PrimaryButton(text, onClick, enabled = enabled)
