/*
 * Draws the title bar of an undecorated window. The sidebar toggle, emblem and name sit on the
 * left; the notifications bell and the caption buttons sit on the right. The buttons call back
 * into the app controller or the WindowChrome, so the bar keeps no state of its own beyond each
 * button's hover source. Every button carries NO_FOCUS, which keeps keyboard focus off the bar.
 */
package com.talsanix.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talsanix.app.state.AppController
import com.talsanix.app.state.NoticeKind
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.States
import com.talsanix.app.ui.components.AdIconButton
import com.talsanix.app.ui.components.FireoutEmblem

/** Height of the window's own title bar; the notifications tray opens just below it. */
val TITLE_BAR_HEIGHT: Dp = 40.dp

/** The title bar's buttons keep no focus once clicked, so Enter still reaches the window (Home plays). */
private val NO_FOCUS = Modifier.focusProperties { canFocus = false }

/**
 * The undecorated window's title bar: drag to move, double-click to maximize. The sidebar toggle
 * and the name sit on the left, the notifications bell and the window buttons on the right.
 */
@Composable
fun TitleBar(app: AppController, chrome: WindowChrome, onClose: () -> Unit) {
    // windowDrag comes before padding, so the drag area covers the full row, including the start
    // inset.
    Row(
        Modifier.fillMaxWidth().height(TITLE_BAR_HEIGHT).windowDrag(chrome).padding(start = Space.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val collapsed = app.appearance.sidebarCollapsed
        // The description names the action that a click takes, not the current state.
        AdIconButton(
            AdIcons.sidebar,
            if (collapsed) "Expand the sidebar" else "Collapse the sidebar",
            { app.updateAppearance(SidebarCollapse(collapsed)) },
            NO_FOCUS,
        )
        FireoutEmblem(18.dp, Modifier.padding(horizontal = Space.s))
        Text("Fireout Client", style = AdType.title.copy(fontSize = 13.sp))
        // The weighted spacer takes all the remaining width, which pushes the bell and the caption
        // buttons to the right end.
        Spacer(Modifier.weight(1f))
        // The dot tells that a task is still running.
        val busy = app.notifications.items.any { it.kind == NoticeKind.PROGRESS }
        // The Box lets the busy dot lie over the bell's top end corner.
        Box(Modifier.padding(end = Space.s)) {
            // The bell toggles notificationsOpen, and its tint stays bright while the tray is
            // open.
            AdIconButton(
                AdIcons.bell,
                "Notifications",
                { app.notificationsOpen = !app.notificationsOpen },
                NO_FOCUS,
                tint = if (app.notificationsOpen) AdColors.text else AdColors.textMuted,
            )
            if (busy) {
                // The dot is offset 6dp inward from the top end, so the 7dp dot sits on the bell
                // rather than past the edge of the box.
                Box(
                    Modifier.align(Alignment.TopEnd).offset((-6).dp, 6.dp).size(7.dp)
                        .background(AdColors.accent, CircleShape),
                )
            }
        }
        // Minimise and maximise go straight to the chrome. Close goes to onClose, so the caller
        // decides how the window closes.
        WindowButton(AdIcons.minimize, "Minimise", onClick = chrome::minimize)
        // Both the icon and the label follow chrome.maximized, so the button reads Restore while
        // the window is maximised.
        WindowButton(
            if (chrome.maximized) AdIcons.restore else AdIcons.maximize,
            if (chrome.maximized) "Restore" else "Maximise",
            onClick = { chrome.toggleMaximize() },
        )
        WindowButton(AdIcons.close, "Close", close = true, onClick = onClose)
    }
}

/** One of the caption buttons at the right end; the close button turns red under the pointer. */
@Composable
private fun WindowButton(icon: ImageVector, description: String, close: Boolean = false, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Example: a hovered close button gets the error colour as its fill and a background-coloured
    // icon. A hovered minimise button gets the white overlay and keeps its muted icon. An
    // unhovered button is always transparent.
    val fill = when {
        !hovered -> Color.Transparent
        close -> AdColors.errorText
        else -> Color.White.copy(alpha = States.HOVER_OVERLAY)
    }
    // Each button is 46dp wide and fills the bar's full height. role = Button gives the Box button
    // semantics.
    Box(
        Modifier.width(46.dp).fillMaxHeight().background(fill)
            .hoverable(interaction)
            .then(NO_FOCUS)
            .clickable(interaction, indication = null, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, description, tint = if (hovered && close) AdColors.background else AdColors.textMuted, modifier = Modifier.size(16.dp))
    }
}
