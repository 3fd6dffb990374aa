/*
 * Builds the "Add account" modal, which offers an offline account or a Microsoft sign-in.
 * AddAccountDialog keeps a remembered choice: null shows the two KindOption rows, OFFLINE shows
 * OfflineForm and MICROSOFT shows MicrosoftSignIn. The Microsoft side shares one object,
 * app.microsoft. Its state picks the dialog's first page and decides what MicrosoftSignIn draws.
 * When that state becomes Done, a notice is posted, the sign-in is reset and the dialog closes.
 * Closing the modal, or pressing Back on the Microsoft page, calls ms.stop() first.
 */
package com.talsanix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talsanix.app.state.AppController
import com.talsanix.app.state.NoticeKind
import com.talsanix.app.state.SignInState
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.AdTextField
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.app.ui.components.Modal
import com.talsanix.app.ui.components.SwitchContent
import com.talsanix.app.ui.pages.InlineNotice
import com.talsanix.app.ui.pages.copyToClipboard


/** "Add account" dialog: offline accounts, or Microsoft when its keys are configured. */
@Composable
fun AddAccountDialog(app: AppController, onClose: () -> Unit) {
    val ms = app.microsoft
    // Skip the choice page when there is only one sensible destination.
    var choice by remember {
        // The start page is worked out once, when the dialog first composes, because remember
        // keeps it. If a sign-in is already under way (state not Idle), the dialog opens on the
        // Microsoft page so its progress shows. If Microsoft is not configured, the dialog opens
        // on the offline form. Otherwise null shows the picker. Later changes to ms.state do not
        // change this choice.
        mutableStateOf(
            when {
                ms.state !is SignInState.Idle -> AccountKindChoice.MICROSOFT
                !ms.configured -> AccountKindChoice.OFFLINE
                else -> null
            }
        )
    }
    // Dismissing the modal from any page calls ms.stop() before onClose. On the offline page there
    // may be no sign-in running, but stop is still called.
    val close = { ms.stop(); onClose() }

    Modal(onClose = close, width = 520.dp) {
        Text("Add account", color = AdColors.text, style = MaterialTheme.typography.h6)

        // The lambda's it is the current choice, so setting choice from any page swaps the content
        // shown.
        SwitchContent(choice, Modifier, false) {
            when (it) {
                null -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    KindOption(
                        icon = AdIcons.user,
                        title = "Offline account",
                        text = "Play in singleplayer, on LAN and on offline-mode servers",
                        onClick = { choice = AccountKindChoice.OFFLINE }
                    )
                    // When Microsoft is not configured, this row is dimmed and cannot be clicked.
                    // When it is configured, a click sets the page first and then starts the
                    // browser sign-in, so MicrosoftSignIn composes and follows the state that call
                    // produces.
                    KindOption(
                        icon = AdIcons.external,
                        title = "Microsoft account",
                        text = if (ms.configured) "Full game, online servers"
                        else "Build with OAuth.local to enable",
                        enabled = ms.configured,
                        onClick = {
                            choice = AccountKindChoice.MICROSOFT
                            ms.signInWithBrowser()
                        }
                    )
                }
                // onDone is the bare onClose, not close. A finished flow therefore skips
                // ms.stop(); on the Microsoft path, MicrosoftSignIn calls ms.reset() itself.
                AccountKindChoice.OFFLINE -> OfflineForm(
                    app = app,
                    onBack = { choice = null },
                    onDone = onClose
                )
                // Back from the Microsoft page stops the sign-in before it returns to the picker.
                // Back from the offline form only clears the choice.
                AccountKindChoice.MICROSOFT -> MicrosoftSignIn(
                    app = app,
                    onBack = { ms.stop(); choice = null },
                    onDone = onClose
                )
            }
        }
    }
}

@Composable
internal fun KindOption(
    icon: ImageVector,
    title: String,
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // When disabled, alpha dims the row and clickable(enabled = false) means onClick never fires.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else States.DISABLED_ALPHA)
            .clip(AdShapes.card)
            .background(AdColors.surfaceRaised)
            .border(1.dp, AdColors.border, AdShapes.card)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = AdColors.sage)
        // weight(1f) gives the text column the remaining width, which pushes the chevron to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(title, style = AdType.title)
            Text(text, style = AdType.secondary)
        }
        Icon(AdIcons.chevronRight, null, Modifier.size(18.dp), tint = AdColors.textMuted)
    }
}

@Composable
internal fun OfflineForm(app: AppController, onBack: () -> Unit, onDone: () -> Unit) {
    var name by remember { mutableStateOf("") }
    // touched keeps the validation message hidden until the first edit, so an empty field is not
    // flagged as soon as it appears.
    var touched by remember { mutableStateOf(false) }
    // The error is computed again from the current name on every recomposition. A null result
    // means the name is valid.
    val error = app.accounts.usernameError(name)
    // The error check lives inside submit because the field's onSubmit calls it with no regard to
    // the button's enabled flag.
    val submit = { if (error == null) { app.accounts.create(name); onDone() } }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "Offline accounts work in singleplayer, on LAN and on offline-mode servers.",
            style = AdType.secondary
        )
        AdTextField(
            value = name,
            onValueChange = { name = it.take(16); touched = true },
            label = "Username",
            error = if (touched) error else null,
            onSubmit = submit
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            AdButton("Back", onBack, style = ButtonStyle.GHOST)
            AdButton("Add offline account", submit, enabled = error == null, style = ButtonStyle.PRIMARY)
        }
    }
}

@Composable
internal fun MicrosoftSignIn(app: AppController, onBack: () -> Unit, onDone: () -> Unit) {
    val ms = app.microsoft

    // On success, announce the new account, reset the sign-in and finish.
    (ms.state as? SignInState.Done)?.let { done ->
        LaunchedEffect(done) {
            app.notifications.post(
                NoticeKind.SUCCESS,
                "Signed in as ${done.name}",
                "Microsoft account added and selected."
            )
            ms.reset()
            onDone()
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Binding s smart-casts the state, so each branch can read that state's own fields: url,
        // uri, code, step or message.
        when (val s = ms.state) {
            is SignInState.InBrowser -> {
                Waiting("Finish signing in in your browser")
                Text(
                    "A Microsoft page opened in your browser. After you sign in, it sends you back here automatically.",
                    style = AdType.secondary
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AdButton("Open the page again", { browse(s.url) }, icon = AdIcons.external, outlined = true)
                    // This switches to the code-based flow while the browser flow is still
                    // waiting.
                    AdButton("Use a code instead", ms::signInWithCode, outlined = true, style = ButtonStyle.GHOST)
                }
            }
            is SignInState.EnterCode -> {
                Text("Go to ${s.uri} and enter this code:", style = AdType.body)
                SelectionContainer {
                    Text(
                        s.code,
                        style = AdType.display.copy(
                            fontSize = 30.sp,
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 3.sp
                        )
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AdButton("Copy code", { copyToClipboard(s.code) }, icon = AdIcons.copy, outlined = true)
                    AdButton(
                        "Open ${s.uri.removePrefix("https://")}",
                        { browse(s.uri) },
                        icon = AdIcons.external,
                        outlined = true
                    )
                }
                Waiting("Waiting for you to enter the code…")
            }
            is SignInState.Working -> Waiting(s.step)
            is SignInState.Failed -> {
                InlineNotice(s.message, error = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AdButton("Try again", ms::signInWithBrowser, outlined = true, style = ButtonStyle.PRIMARY)
                    AdButton("Use a code instead", ms::signInWithCode, outlined = true)
                }
            }
            is SignInState.Done -> Waiting("Signed in as ${s.name}")
            SignInState.Idle -> Waiting("Starting…")
        }

        Text(
            "Fireout Client never sees your password: you sign in on Microsoft's own page. " +
                "Only an encrypted sign-in token is kept on this PC.",
            style = AdType.secondary
        )

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            // This onBack comes from AddAccountDialog, which stops the sign-in before it shows the
            // picker.
            AdButton("Back", onBack, style = ButtonStyle.GHOST)
        }
    }
}

@Composable
private fun Waiting(text: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The spinner has no progress value, so it turns without end beside the text.
        CircularProgressIndicator(Modifier.size(18.dp), color = AdColors.sage, strokeWidth = 2.dp)
        Text(text, style = AdType.title)
    }
}

/**
 * The call must use the fully qualified name: inside this file, a plain browse(url) would resolve
 * to this private function and call itself.
 */
private fun browse(url: String) {
    // Any failure, such as a malformed URL or no browser at all, is swallowed. The button then
    // does nothing, and the code and copy options remain.
    com.talsanix.app.ui.pages.browse(url)
}
