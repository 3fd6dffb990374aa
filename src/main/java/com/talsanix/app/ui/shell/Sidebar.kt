/*
 * Draws the navigation sidebar, with one row per page from NAV_ITEMS. The current page is
 * highlighted, and a click navigates through the app controller. When compact mode or the
 * appearance setting hides labels, the width animates between 210dp and 64dp and the rows drop
 * their labels. Each row has its own hover source, which feeds both its hover fill and its click
 * handling. The column scrolls vertically, so every page stays reachable in a short window.
 */
package com.talsanix.app.ui.shell

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talsanix.app.state.AppController
import com.talsanix.app.state.Page
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.States
import com.talsanix.app.ui.components.motionTween

/** Every page, in sidebar order, with its icon. */
private val NAV_ITEMS = listOf(
    NavItem(Page.HOME, AdIcons.home),
    NavItem(Page.PLAY, AdIcons.play),
    NavItem(Page.MODPACKS, AdIcons.modpacks),
    NavItem(Page.MODS, AdIcons.mods),
    NavItem(Page.RESOURCE_PACKS, AdIcons.resourcePacks),
    NavItem(Page.SHADERS, AdIcons.shaders),
    NavItem(Page.WORLDS, AdIcons.worlds),
    NavItem(Page.SKINS, AdIcons.skins),
    NavItem(Page.SERVERS, AdIcons.servers),
    NavItem(Page.HOSTING, AdIcons.globe),
    NavItem(Page.GALLERY, AdIcons.gallery),
    NavItem(Page.PERFORMANCE, AdIcons.performance),
    NavItem(Page.SETTINGS, AdIcons.settings),
)

/**
 * The page list on the left; [compact], or labels turned off in the appearance settings, shows the icons only.
 * A click navigates to that page.
 */
@Composable
fun Sidebar(app: AppController, compact: Boolean) {
    // Example: compact false with labels turned off still gives icons only. Text shows only when
    // compact is false and labels are on.
    val iconsOnly = compact || !app.appearance.showLabels
    // The width animates, but the labels switch at once. They vanish before the column narrows,
    // and they appear while it is still widening, when the Clip overflow cuts them.
    val width by animateDpAsState(if (iconsOnly) 64.dp else 210.dp, motionTween())
    // padding comes after verticalScroll, so the inset scrolls together with the rows.
    Column(
        Modifier.width(width).fillMaxHeight().verticalScroll(rememberScrollState()).padding(Space.s),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The active test is a plain equality on app.page, so at most one row is highlighted.
        NAV_ITEMS.forEach { item -> SidebarRow(item, app.page == item.page, iconsOnly) { app.navigate(item.page) } }
    }
}

/**
 * Draws one 38dp row. compact hides the text but keeps the icon, whose content description still
 * names the page.
 */
@Composable
private fun SidebarRow(item: NavItem, active: Boolean, compact: Boolean, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // The icon and the label share this colour: full text colour for the active page, muted
    // otherwise.
    val content = if (active) AdColors.text else AdColors.textMuted
    Row(
        Modifier.fillMaxWidth().height(38.dp).clip(AdShapes.control)
            .background(
                when {
                    // Active outranks hover, so the selected row keeps its accent fill under the
                    // pointer. Hover only lays a white overlay at HOVER_OVERLAY alpha over the
                    // row.
                    active -> AdColors.accentSoft
                    hovered -> Color.White.copy(alpha = States.HOVER_OVERLAY)
                    else -> Color.Transparent
                },
            )
            .hoverable(interaction)
            // A clicked row keeps no focus, so Enter on the page it opened reaches the window (Home plays).
            .focusProperties { canFocus = false }
            .clickable(interaction, indication = null, onClick = onClick)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(Space.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(item.icon, item.page.title, tint = content, modifier = Modifier.size(20.dp))
        if (!compact) {
            // Clip cuts a long title at the row edge without an ellipsis.
            Text(item.page.title, style = AdType.body, color = content, maxLines = 1, overflow = TextOverflow.Clip)
        }
    }
}
