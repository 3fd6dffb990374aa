package com.talsanix.app.ui.shell

import com.talsanix.app.TestHome
import com.talsanix.app.state.AppController
import com.talsanix.app.state.Page
import com.talsanix.app.ui.ApplyThemeAppearance
import com.talsanix.app.ui.Palettes
import com.talsanix.app.ui.ThemeId
import com.talsanix.app.ui.ThemeState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ShellStateTest {

    @Test
    fun navigationClosesTheTrayAndThePaletteFollowsTheSavedTheme() {
        TestHome.dir
        val app = AppController()
        assertSame(Palettes.Overworld, ThemeState.palette)

        app.notificationsOpen = true
        app.navigate(Page.PLAY)
        assertEquals(Page.PLAY, app.page)
        assertFalse(app.notificationsOpen)

        app.updateAppearance(ApplyThemeAppearance(ThemeId.NETHER))
        assertSame(Palettes.Nether, ThemeState.palette)
        app.updateAppearance(SidebarCollapse(app.appearance.sidebarCollapsed))
        assertTrue(app.appearance.sidebarCollapsed)

        // The next start reads both back from the saved settings.
        ThemeState.palette = Palettes.Overworld
        val next = AppController()
        assertSame(Palettes.Nether, ThemeState.palette)
        assertEquals("nether", next.appearance.theme)
        assertTrue(next.appearance.sidebarCollapsed)
    }
}
