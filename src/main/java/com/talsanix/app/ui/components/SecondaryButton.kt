package com.talsanix.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A raised, bordered button for a side action. An [AdButton] in [ButtonStyle.SECONDARY]. */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    AdButton(text, onClick, modifier, ButtonStyle.SECONDARY, enabled = enabled)

/** The same button with the click handler last, for a trailing lambda. */
@Composable
fun SecondaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) =
    SecondaryButton(text, onClick, enabled = enabled)
