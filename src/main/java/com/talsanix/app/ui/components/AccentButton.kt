package com.talsanix.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** An accent-filled button for the action a row leads with. An [AdButton] in [ButtonStyle.PRIMARY]. */
@Composable
fun AccentButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    AdButton(text, onClick, modifier, ButtonStyle.PRIMARY, enabled = enabled)
