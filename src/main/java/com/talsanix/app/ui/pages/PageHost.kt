/*
 * Picks the composable to draw for the current Page and hands every page the same AppController,
 * so all pages read and change one shared app state.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.Composable
import com.talsanix.app.state.AppController
import com.talsanix.app.state.Page

/** Renders the page implied by [page]. */
@Composable
fun PageHost(
    app: AppController,
    page: Page,
) {
    // Each Page constant maps to exactly one page composable, so a new constant needs its own
    // branch here.
    when (page) {
        Page.HOME -> HomePage(app)
        Page.PLAY -> PlayPage(app)
        Page.MODPACKS -> ModpacksPage(app)
        Page.MODS -> ModsPage(app)
        Page.RESOURCE_PACKS -> ResourcePacksPage(app)
        Page.SHADERS -> ShadersPage(app)
        Page.WORLDS -> WorldsPage(app)
        Page.SKINS -> SkinsPage(app)
        Page.SERVERS -> ServersPage(app)
        Page.HOSTING -> HostingPage(app)
        Page.GALLERY -> GalleryPage(app)
        Page.PERFORMANCE -> PerformancePage(app)
        Page.SETTINGS -> SettingsPage(app)
    }
}
