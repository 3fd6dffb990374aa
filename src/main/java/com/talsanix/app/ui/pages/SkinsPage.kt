/*
 * Builds the skins-and-capes screen for the active account as Compose UI. SkinsPage shows either
 * an empty state, when no account is active, or one of two tabs; the MINE tab is drawn by MySkin,
 * which reads the account and the controller's accounts and microsoft state and sends each user
 * action back to them. Actions that change a Microsoft account's shared profile pass through
 * ConfirmDialog first: a reset is held in local state, and an official skin upload is held in
 * accounts.pendingOfficialSkin, which ConfirmOfficialSkin clears on either answer. OwnedCapes
 * shows the loaded profile only when its id matches the account.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talsanix.app.state.AppController
import com.talsanix.app.state.AppDialog
import com.talsanix.app.state.PendingSkin
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AccountBadge
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.app.ui.components.ChoiceRow
import com.talsanix.app.ui.components.EmptyState
import com.talsanix.app.ui.components.ListRow
import com.talsanix.app.ui.components.Modal
import com.talsanix.app.ui.components.PageHeader
import com.talsanix.app.ui.components.Panel
import com.talsanix.app.ui.components.PlayerHead
import com.talsanix.app.ui.components.SkinViewer3D
import com.talsanix.app.ui.components.SwitchContent
import com.talsanix.app.ui.components.ViewerCamera
import com.talsanix.app.ui.components.accountKind
import com.talsanix.core.model.LocalAccount
import com.talsanix.core.model.SkinModel

/**
 * The tab and the viewer camera are remembered here, above SwitchContent, so the preview angle and
 * the chosen tab persist while the page stays composed, even when MySkin leaves composition on a
 * tab change.
 */
@Composable
fun SkinsPage(app: AppController) {
    val accounts = app.accounts
    val account = accounts.activeAccount
    val camera = remember { ViewerCamera() }
    var tab by remember { mutableStateOf(SkinsTab.MINE) }

    Column(
        Modifier.fillMaxSize().padding(horizontal = Space.page, vertical = Space.xl),
    ) {
        PageHeader(
            "Skins & Capes",
            "Your custom skin and cape are shown to you in-game with Fireout Client. Other players see their own view.",
        ) {
            // The header's ChoiceRow owns tab selection; SkinDiscover can also set the tab back to
            // MINE through the callback passed to it.
            ChoiceRow(SkinsTab.entries.map { it to it.label }, tab, { tab = it })
        }

        // Neither tab can render without an account, so the page stops after the empty state,
        // whose button opens the add-account dialog.
        if (account == null) {
            EmptyState(
                AdIcons.skins, "No account yet", "Add an offline account to choose a skin.",
            ) { AdButton("Add account", { app.dialog = AppDialog.ADD_ACCOUNT }, style = ButtonStyle.PRIMARY) }
            // This returns only from the Column's content lambda, so the header and its tab row
            // stay visible above the empty state.
            return@Column
        }

        SwitchContent(tab, Modifier.fillMaxSize()) {
            when (it) {
                SkinsTab.MINE -> MySkin(app, account, camera)
                SkinsTab.DISCOVER -> SkinDiscover(app) { tab = SkinsTab.MINE }
            }
        }
    }
}

@Composable
private fun MySkin(app: AppController, account: LocalAccount, camera: ViewerCamera) {
    val accounts = app.accounts
    // Keyed on account.id, so a reset confirmation left open is dropped when the active account
    // changes and is never carried over to another account.
    var confirmReset by remember(account.id) { mutableStateOf(false) }

    // Keep the live profile fresh so capes and the real skin are current.
    LaunchedEffect(account.id, account.needsSignIn) {
        // Reruns whenever the active account changes or signs in again. Offline accounts and
        // accounts needing a new sign-in never request a profile.
        if (account.isMicrosoft && !account.needsSignIn) app.microsoft.loadProfile(account)
    }

    // A skin waiting to go on the real profile asks for confirmation first.
    accounts.pendingOfficialSkin?.let { ConfirmOfficialSkin(app, account, it) }
    // Confirming clears confirmReset before resetSkin runs in the same click, so the dialog closes
    // no matter what the reset does.
    if (confirmReset) {
        ConfirmDialog(
            title = "Reset your Minecraft skin?",
            text = "Your skin goes back to a default one for everyone, on every server.",
            confirmLabel = "Reset skin",
            onConfirm = { confirmReset = false; app.microsoft.resetSkin(account) },
            onDismiss = { confirmReset = false },
        )
    }

    // Only ALEX counts as slim; every other model is drawn and selected as classic arms.
    val slim = account.skinModel == SkinModel.ALEX

    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(Space.l)) {
        Panel(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            title = "Preview",
            actions = {
                AdButton("Front", onClick = camera::front, style = ButtonStyle.GHOST, compact = true)
                AdButton("Back", onClick = camera::back, style = ButtonStyle.GHOST, compact = true)
            },
        ) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The same accounts.skinRevision is also passed to PlayerHead in the account
                // panel, so both views receive it together.
                SkinViewer3D(
                    account.skinFilePath,
                    account.previewCapePath,
                    slim,
                    accounts.skinRevision,
                    camera,
                    Modifier.fillMaxSize(),
                )
            }
            // A Microsoft account counts as having a skin as soon as it has a skin file path, even
            // with no custom upload; an offline account needs hasCustomSkin(). For example, a
            // Microsoft account with a path but no custom skin shows the rotate hint.
            val hasSomething = account.hasCustomSkin() || (account.isMicrosoft && account.skinFilePath != null)
            Text(
                if (!hasSomething)
                    "No custom skin yet: showing a plain model. Upload a skin to see it here."
                else
                    "Drag to rotate, scroll to zoom.",
                style = AdType.secondary,
            )
        }

        // The side column is a fixed 420 dp wide and scrolls on its own, while the preview panel
        // takes the remaining width through weight(1f).
        Column(
            Modifier.width(420.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(Space.l),
        ) {
            Panel(title = account.username) {
                if (account.isMicrosoft) {
                    Text(
                        "Changes here update your real Minecraft skin: everyone sees it, on every server.",
                        style = AdType.secondary,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                    AdButton(
                        "Upload skin",
                        onClick = accounts::uploadSkin,
                        style = ButtonStyle.PRIMARY,
                        icon = AdIcons.upload,
                    )
                    // Microsoft accounts pick capes from the owned list below.
                    if (!account.isMicrosoft) {
                        AdButton("Upload cape", onClick = { accounts.uploadCape() }, icon = AdIcons.upload)
                    }
                }

                Text("Arm style", style = AdType.body)
                val styles = listOf(SkinModel.STEVE to "Classic", SkinModel.ALEX to "Slim")
                // The highlighted choice is derived from slim above rather than stored here; a
                // pick is handed straight to accounts.setModel.
                ChoiceRow(styles, if (slim) SkinModel.ALEX else SkinModel.STEVE, { accounts.setModel(it) })
                Text(
                    "Detected automatically when you upload. Change it if the arms look wrong.",
                    style = AdType.secondary,
                )

                Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                    // A Microsoft reset only opens the confirmation, because it changes the
                    // profile everyone sees. The offline buttons act at once and are disabled when
                    // there is no custom skin or cape to remove.
                    if (account.isMicrosoft) {
                        AdButton("Reset to default skin", onClick = { confirmReset = true }, compact = true)
                    } else {
                        AdButton(
                            "Reset skin",
                            onClick = { accounts.resetSkin() },
                            enabled = account.hasCustomSkin(),
                            compact = true,
                        )
                        AdButton(
                            "Remove cape",
                            onClick = { accounts.resetCape() },
                            enabled = account.hasCustomCape(),
                            compact = true,
                        )
                    }
                }
                // When accounts.skinMessage is set, it appears as a notice under the action
                // buttons.
                accounts.skinMessage?.let { InlineNotice(it, true) }
            }

            // Only Microsoft accounts get the owned-capes panel; offline accounts use the Upload
            // cape button instead.
            if (account.isMicrosoft) OwnedCapes(app, account)

            Panel(
                title = "Skin library",
                actions = {
                    AdButton(
                        "Add",
                        onClick = accounts::addToLibrary,
                        style = ButtonStyle.GHOST,
                        icon = AdIcons.plus,
                        compact = true,
                    )
                },
            ) {
                val library = accounts.librarySkins
                // An empty library shows a hint instead of a grid.
                if (library.isEmpty()) {
                    Text("Skins you upload are saved here so you can switch back any time.", style = AdType.secondary)
                } else {
                    // The lazy grid sits inside a verticalScroll column, so it needs a bounded
                    // height. This estimate rounds up assuming three tiles per row: for example, 7
                    // skins give (7 + 2) / 3 = 3 rows, so 3 × 150 = 450 dp. Four or more rows
                    // reach the 460 dp cap, and the grid scrolls inside it.
                    val rows = (library.size + 2) / 3
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(110.dp),
                        modifier = Modifier.height((rows * 150).coerceAtMost(460).dp),
                        verticalArrangement = Arrangement.spacedBy(Space.s),
                        horizontalArrangement = Arrangement.spacedBy(Space.s),
                    ) {
                        // One tile per library skin, keyed by its hash; a Microsoft account's pick
                        // goes through the confirmation of ConfirmOfficialSkin.
                        SkinGridContent(library, account, accounts)(this)
                    }
                }
            }

            Panel(title = "Account") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The head uses the same skin path and revision as the 3D preview.
                    PlayerHead(account.skinFilePath, account.username, 36.dp, accounts.skinRevision)
                    Column(Modifier.weight(1f).padding(start = Space.m)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                            Text(account.username, style = AdType.title)
                            AccountBadge(account)
                        }
                        Text(accountKind(account), style = AdType.secondary)
                    }
                    // Switch opens the account manager rather than changing the account here; the
                    // page then follows accounts.activeAccount.
                    AdButton("Switch", onClick = { app.dialog = AppDialog.MANAGE_ACCOUNTS }, compact = true)
                }
            }
        }
    }
}

/**
 * Asks before a pending skin becomes the real skin of this Microsoft account.
 */
@Composable
private fun ConfirmOfficialSkin(app: AppController, account: LocalAccount, pending: PendingSkin) {
    // Both answers clear pendingOfficialSkin first, which is what stops MySkin from composing this
    // dialog. Confirming then uploads the pending file with its own arm style, independent of the
    // account's current model.
    ConfirmDialog(
        title = "Change your Minecraft skin?",
        text = "“${pending.name}” (${if (pending.slim) "slim" else "classic"} arms) becomes the skin " +
            "of ${account.username} for everyone, on every server and in every launcher.",
        confirmLabel = "Change skin",
        onConfirm = {
            app.accounts.pendingOfficialSkin = null
            app.microsoft.uploadSkin(account, pending.file, pending.slim)
        },
        onDismiss = { app.accounts.pendingOfficialSkin = null },
    )
}

/** A modal carrying a title, a question, and the answer buttons. */
@Composable
private fun ConfirmDialog(
    title: String,
    text: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Dismissing the modal and pressing Cancel both call onDismiss, so callers have a single close
    // path to handle.
    Modal(onDismiss) {
        Text(title, style = AdType.section)
        Text(text, style = AdType.body)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.s, Alignment.End)) {
            AdButton("Cancel", onClick = onDismiss, style = ButtonStyle.GHOST)
            AdButton(confirmLabel, onClick = onConfirm, style = ButtonStyle.PRIMARY)
        }
    }
}

/**
 * The capes this account owns on its real player profile: select one to wear it.
 */
@Composable
private fun OwnedCapes(app: AppController, account: LocalAccount) {
    // A loaded profile whose id differs from this account's minecraftUuid is ignored, so a profile
    // left over from another account reads as not loaded.
    val profile = app.microsoft.profile?.takeIf { it.id == account.minecraftUuid }
    Panel(title = "Capes") {
        // This check must come before the loading check: MySkin's effect never requests a profile
        // while needsSignIn is true, so without it the panel could stay on the loading text.
        if (account.needsSignIn) {
            Text("Sign in again to see your capes.", style = AdType.secondary)
            return@Panel
        }
        // Until a profile with a matching id is present, only a loading line is shown.
        if (profile == null) {
            Text("Loading your capes…", style = AdType.secondary)
            return@Panel
        }
        if (profile.capes.isEmpty()) {
            Text("This account doesn't own any capes.", style = AdType.secondary)
            return@Panel
        }

        // The No cape row is selected exactly when the profile reports no active cape; its click
        // handler receives that current active cape.
        val active = profile.activeCape
        ListRow(active == null, HideCapeClick(active, app, account)) {
            Text("No cape")
        }
        // Each owned cape gets a row selected by its own active flag, and a cape with no label is
        // shown as Cape.
        profile.capes.forEach { cape ->
            ListRow(cape.active, ShowCapeClick(cape, app, account)) {
                Text(cape.label ?: "Cape")
            }
        }
    }
}
