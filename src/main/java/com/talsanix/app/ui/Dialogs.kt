/*
 * Three Compose dialogs for managing accounts, viewing a block of text, and confirming a profile
 * deletion. Each one takes an onClose callback, and the account and profile dialogs read and
 * change state through AppController's accounts, microsoft, settings and instances members. Local
 * remembered state holds only the choice the user is still making: which account is waiting for
 * delete confirmation, or whether to trash the profile folder. Changes that persist happen only
 * inside button handlers, through controller calls.
 */
package com.talsanix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Checkbox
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.talsanix.app.state.AppController
import com.talsanix.app.ui.components.AccountBadge
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.app.ui.components.Modal
import com.talsanix.app.ui.components.PlayerHead
import com.talsanix.app.ui.components.PrimaryButton
import com.talsanix.app.ui.components.QuietButton
import com.talsanix.app.ui.components.SecondaryButton
import com.talsanix.app.ui.components.AdButton

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * Lists every account and lets the user sign them in again, switch between them
 * or remove them.
 */
@Composable
fun ManageAccountsDialog(
    app: AppController,
    onAdd: () -> Unit,
    onClose: () -> Unit,
) {
    // Holds the id of the account whose Remove was clicked once; null means no confirmation is
    // pending. Only one id fits, so clicking Remove on another row moves the prompt to that row.
    var confirmDelete by remember { mutableStateOf<String?>(null) }
    Modal(onClose, width = 520.dp) {
        Text("Accounts", color = AdColors.text, style = MaterialTheme.typography.h6)
        // With an empty list, only the title and the bottom button row are shown.
        app.accounts.accounts.forEach { account ->
            Row(
                Modifier.fillMaxWidth().clip(AdShapes.control)
                    .background(AdColors.surfaceRaised).padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // skinRevision is passed in so that a bump from bumpSkins below reaches PlayerHead
                // as a new argument value.
                PlayerHead(account.skinFilePath, account.username, 32.dp, app.accounts.skinRevision)
                Text(account.username, color = AdColors.text)
                AccountBadge(account)
                Spacer(Modifier.weight(1f))
                // The prompt appears only for Microsoft accounts flagged needsSignIn. It starts
                // the browser sign-in and then calls onAdd, the same callback the Add account
                // button uses.
                if (account.isMicrosoft && account.needsSignIn) {
                    SecondaryButton("Sign in again") {
                        app.microsoft.signInWithBrowser()
                        onAdd()
                    }
                }
                // The active account shows a marker instead of Use, so activate is offered only
                // for inactive accounts.
                if (account.id == app.accounts.activeAccountId) {
                    Text("\u2713 Active", color = AdColors.textMuted)
                } else {
                    QuietButton("Use") { app.accounts.activate(account.id) }
                }
                if (confirmDelete == account.id) {
                    PrimaryButton("Really remove?") {
                        // A Microsoft account is signed out (token, session and record).
                        if (account.isMicrosoft) app.microsoft.signOut(account) else app.accounts.delete(account.id)
                        // Runs after either removal path, so heads that receive skinRevision get a
                        // changed value.
                        app.accounts.bumpSkins()
                        // Clearing the pending id returns every row to its plain Remove button.
                        confirmDelete = null
                    }
                } else {
                    // Disabled while only one account exists, so this dialog cannot start removing
                    // the last account. For example, with two accounts both rows are enabled, and
                    // after one is removed the remaining row is disabled.
                    SecondaryButton("Remove", enabled = app.accounts.accounts.size > 1) {
                        confirmDelete = account.id
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            SecondaryButton("Add account", onAdd)
            PrimaryButton("Done", onClose)
        }
    }
}

/**
 * Shows the given text selectable and scrollable, with Copy and Close buttons.
 */
@Composable
fun DetailsDialog(text: String, onClose: () -> Unit) {
    Modal(onClose, width = 760.dp) {
        Text("Details", color = AdColors.text, style = MaterialTheme.typography.h6)
        // The fixed 360 dp height keeps the dialog from growing with the text; longer content
        // scrolls inside the SelectionContainer instead.
        Box(
            Modifier.fillMaxWidth().height(360.dp).clip(AdShapes.control)
                .background(AdColors.background).padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            SelectionContainer(Modifier.verticalScroll(rememberScrollState())) { Text(text, color = AdColors.text) }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Copies the whole text, not just any selection, to the AWT system clipboard. The null
            // owner means no callback arrives when the clipboard is later replaced.
            SecondaryButton("Copy") { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
            Spacer(Modifier.width(8.dp))
            PrimaryButton("Close", onClose)
        }
    }
}

/** Confirmation for deleting a profile, with an opt-in to also remove its folder. */
@Composable
fun DeleteProfileDialog(app: AppController, onClose: () -> Unit) {
    // The profile targeted here is the one held in settings, not one passed in by the caller.
    val profile = app.settings.profile
    // Nothing to delete (no profile or a shared one): close right after composition.
    if (profile == null || app.instances.isShared(profile)) {
        // Closing from an effect rather than calling onClose directly keeps the state change out
        // of the composition pass; the Unit key runs it once while this branch stays composed.
        LaunchedEffect(Unit) { onClose() }
        return
    }
    // Decides whether the user may opt in to trashing the folder.
    val owned = app.instances.ownsFolder(profile)
    // Keyed by profile.id so a different profile starts unchecked. The default of false keeps the
    // folder unless the box is ticked.
    var trashFolder by remember(profile.id) { mutableStateOf(false) }
    Modal(onClose) {
        Text("Delete “${profile.name}”?", color = AdColors.text, style = MaterialTheme.typography.h6)
        Text("The profile is removed from Fireout Client.", color = AdColors.textMuted)
        // The checkbox is only offered for folders this launcher owns; otherwise trashFolder stays
        // false and the delete is told to keep the folder.
        if (owned) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Checkbox(checked = trashFolder, onCheckedChange = { trashFolder = it })
                Text("Also move its folder (worlds, mods, settings) to the Recycle Bin", color = AdColors.text)
            }
        } else {
            Text(
                "Its folder belongs to another launcher or was imported, so it stays on disk.",
                color = AdColors.textMuted,
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            QuietButton("Cancel", onClose)
            // The folder choice goes to delete as its second argument before the dialog closes.
            // For example, an owned folder with the box ticked gives delete(id, true); a folder
            // that is not owned always gives delete(id, false).
            AdButton("Delete profile", { app.instances.delete(profile.id, trashFolder); onClose() }, style = ButtonStyle.DANGER)
        }
    }
}
