/*
 * Renders the add-account dialog body for the current step: a picker offering Microsoft or offline
 * accounts, the offline name form, or the Microsoft sign-in flow. Choosing a kind writes the
 * shared choice state, which selects the branch on the next recomposition, and back actions reset
 * it to null to show the picker again. Finishing either form calls onClose, while Cancel calls
 * close.
 */
package com.talsanix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talsanix.app.state.AppController
import com.talsanix.app.state.MicrosoftAccounts
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.ButtonStyle

/** The dialog body for the current step: type picker, offline form or a Microsoft flow. */
@Composable
internal fun ColumnScope.AccountKindContent(
    current: AccountKindChoice?,
    app: AppController,
    onClose: () -> Unit,
    ms: MicrosoftAccounts,
    choice: MutableState<AccountKindChoice?>,
    close: () -> Unit,
) {
    // A null choice means no kind is picked yet, so the picker is shown.
    when (current) {
        null -> Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // This option is disabled unless ms.configured is true. Its click sets the choice and
            // starts browser sign-in in one handler, so the flow is already running when
            // MicrosoftSignIn appears.
            KindOption(
                icon = AdIcons.check,
                title = "Microsoft account",
                text = "Recommended. Your real Minecraft: Java Edition profile: online servers, " +
                    "Realms, your skin and capes.",
                enabled = ms.configured,
                onClick = { choice.value = AccountKindChoice.MICROSOFT; ms.signInWithBrowser() },
            )
            KindOption(
                icon = AdIcons.user,
                title = "Offline account",
                text = "A local name for singleplayer, LAN and offline-mode servers. No sign-in.",
                onClick = { choice.value = AccountKindChoice.OFFLINE },
            )
            Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                AdButton("Cancel", onClick = close, style = ButtonStyle.GHOST)
            }
        }
        // Back returns to the picker only when Microsoft sign-in is configured; otherwise it
        // closes the dialog.
        AccountKindChoice.OFFLINE -> OfflineForm(app, onBack = { if (ms.configured) choice.value = null else close() }, onDone = onClose)
        // Back calls ms.stop() before returning to the picker, ending the sign-in that the picker
        // started.
        AccountKindChoice.MICROSOFT -> MicrosoftSignIn(app, onBack = { ms.stop(); choice.value = null }, onDone = onClose)
    }
}
