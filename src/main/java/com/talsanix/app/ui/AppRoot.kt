/*
 * Builds the window content in Compose. AppRoot publishes the reduce-motion preference, and
 * AppShell stacks a backdrop, the title bar, then either a first-run screen or the sidebar with an
 * animated page area, followed by overlays for notifications, dialogs, task toasts and the resize
 * border. All state is read from and written back to the shared AppController, so opening or
 * closing the tray, a dialog or the details view is just a field assignment. Children of the outer
 * box draw in declaration order, so later overlays cover earlier ones. UpdateBanner picks its
 * wording from the staged update.
 */
package com.talsanix.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talsanix.app.state.AppController
import com.talsanix.app.state.AppDialog
import com.talsanix.app.state.Page
import com.talsanix.app.state.UpdateState
import com.talsanix.app.ui.components.FireoutEmblem
import com.talsanix.app.ui.components.LocalReduceMotion
import com.talsanix.app.ui.components.PrimaryButton
import com.talsanix.app.ui.components.TaskToast
import com.talsanix.app.ui.components.motionTween
import com.talsanix.app.ui.components.riseThrough
import com.talsanix.app.ui.pages.PageHost
import com.talsanix.app.ui.shell.Backdrop
import com.talsanix.app.ui.shell.NotificationsPanel
import com.talsanix.app.ui.shell.ResizeFrame
import com.talsanix.app.ui.shell.Sidebar
import com.talsanix.app.ui.shell.TITLE_BAR_HEIGHT
import com.talsanix.app.ui.shell.TitleBar
import com.talsanix.app.ui.shell.WindowChrome
import com.talsanix.core.model.VersionChoice

/**
 * Width breakpoint for the sidebar: at 1000dp wide the sidebar is compact even when the collapsed
 * preference is off, while at 1200dp only that preference decides.
 */
private val AUTO_COMPACT_WIDTH = 1080.dp

/** Root of the program UI: title bar, pages, overlays and dialogs, with the reduce-motion
 *  preference provided to everything below. */
@Composable
fun AppRoot(
    app: AppController,
    chrome: WindowChrome,
    onClose: () -> Unit,
    onInstallUpdate: () -> Unit,
) {
    CompositionLocalProvider(LocalReduceMotion provides app.appearance.reduceMotion) {
        AppShell(app, chrome, onClose, onInstallUpdate)
    }
}

@Composable
private fun AppShell(
    app: AppController,
    chrome: WindowChrome,
    onClose: () -> Unit,
    onInstallUpdate: () -> Unit,
) {
    // BoxWithConstraints supplies the maxWidth used for the compact check, and its children are
    // layered in the order they are declared.
    BoxWithConstraints(Modifier.fillMaxSize().background(AdColors.background)) {
        // Auto-compact sidebar below the width breakpoint.
        val compactSidebar = app.appearance.sidebarCollapsed || maxWidth < AUTO_COMPACT_WIDTH
        // Animates between 1 and 0 so the backdrop eases its emphasis when leaving or returning to
        // the home page, rather than jumping.
        val emphasis by animateFloatAsState(
            if (app.page == Page.HOME || app.needsFirstRun) 1f else 0f,
        )

        Backdrop(app.appearance, emphasis = emphasis)

        Column(Modifier.fillMaxSize()) {
            TitleBar(app, chrome, onClose)

            // During first run the banner, sidebar and pages are not composed at all.
            if (app.needsFirstRun) {
                FirstRunScreen(app)
            } else {
                // Update-ready banner.
                val ready = app.updates.state as? UpdateState.Ready
                // Only the Ready state shows a banner; it counts as required when either the check
                // or the manifest says so.
                if (ready != null) {
                    UpdateBanner(
                        ready.staged.version,
                        ready.check.required || ready.check.manifest.mandatory,
                        app.updates.handsOffToFinder,
                        onInstallUpdate,
                    )
                }
                // weight(1f) gives the row all height left below the title bar and the optional
                // banner.
                Row(Modifier.weight(1f)) {
                    Sidebar(app, compactSidebar)
                    // Each change of app.page runs the riseThrough transition, which is told
                    // whether reduced motion is on.
                    AnimatedContent(
                        targetState = app.page,
                        modifier = Modifier.weight(1f).fillMaxSize(),
                        transitionSpec = { riseThrough(app.appearance.reduceMotion) },
                        label = "page",
                    ) { page ->
                        PageHost(app, page)
                    }
                }
            }
        }

        // Notifications tray with scrim (click away closes).
        if (app.notificationsOpen) {
            // Invisible full-size scrim with no ripple; tapping anywhere outside the tray closes
            // it. It is declared before the panel, so the panel is drawn above it.
            Box(
                Modifier.fillMaxSize().clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { app.notificationsOpen = false },
            )
        }
        // The panel fades in while sliding down from a twelfth of its height above its resting
        // place, and fades out over a shorter 120 duration.
        AnimatedVisibility(
            visible = app.notificationsOpen,
            modifier = Modifier.align(Alignment.TopEnd).padding(top = TITLE_BAR_HEIGHT + 6.dp, end = 12.dp),
            enter = fadeIn(motionTween()) + slideInVertically(motionTween()) { -it / 12 },
            exit = fadeOut(motionTween(120)),
        ) { NotificationsPanel(app, Modifier) }

        // Dialogs.
        val close = { app.dialog = null }
        // app.dialog holds a single value, so only one of these dialogs shows at a time. Choosing
        // Add in the manage dialog replaces it with the add dialog, and null or other values show
        // nothing.
        when (app.dialog) {
            AppDialog.ADD_ACCOUNT -> AddAccountDialog(app, close)
            AppDialog.MANAGE_ACCOUNTS -> ManageAccountsDialog(app,
                onAdd = { app.dialog = AppDialog.ADD_ACCOUNT }, onClose = close)
            // With no profile the picker starts at AD_CLIENT; a pick sets the version before
            // closing.
            AppDialog.PICK_VERSION -> VersionPickerDialog(app,
                initial = app.settings.profile?.version ?: VersionChoice.AD_CLIENT,
                onPick = { app.instances.setVersion(it); close() }, onClose = close)
            AppDialog.NEW_INSTANCE -> NewInstanceDialog(app, close)
            AppDialog.DELETE_PROFILE -> DeleteProfileDialog(app, close)
            else -> {}
        }
        // The details dialog is driven by its own field, so it can appear alongside any dialog
        // above; dismissing it clears the text.
        app.detailsText?.let { text -> DetailsDialog(text) { app.detailsText = null } }

        // Global task feedback.
        TaskToast(app, Modifier.align(Alignment.BottomEnd).padding(20.dp))

        // Resize border around the window.
        ResizeFrame(chrome)
    }
}

/** True when the home page is shown with no first-run screen, dialog, details or
 *  notifications tray covering it. */
fun homeHasFocus(app: AppController): Boolean =
    !app.needsFirstRun && app.detailsText == null && app.dialog == null &&
        !app.notificationsOpen && app.page == Page.HOME

@Composable
private fun UpdateBanner(version: String, required: Boolean, finder: Boolean, onInstall: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(AdColors.accentSoft.copy(alpha = 0.9f))
            .padding(horizontal = 24.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FireoutEmblem(18.dp, Modifier.padding(end = 12.dp))
        // The Finder hand-off wins over the required flag. With both set, the text starts
        // "Required update" and still gives the drag-to-Applications steps, and the button label
        // below follows the same flag.
        val text = when {
            finder -> "${if (required) "Required update" else "Update ready"}: Fireout Client $version is downloaded and verified. Quit and open it, then drag Fireout Client to Applications."
            required -> "Required update: Fireout Client $version is downloaded and verified. Restart to install it."
            else -> "Update ready: Fireout Client $version is downloaded and verified. Restart to install."
        }
        Text(text, Modifier.weight(1f), color = AdColors.text, fontWeight = FontWeight.Medium)
        PrimaryButton(if (finder) "Quit and open update" else "Restart now", onInstall)
    }
}
