package com.talsanix.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A borderless text button. An [AdButton] in [ButtonStyle.GHOST]. */
@Composable
fun GhostButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    AdButton(text, onClick, modifier, ButtonStyle.GHOST, enabled = enabled)
