/*
 * Checks that navigating closes the notifications tray, and that the global ThemeState palette
 * follows the saved theme both at once and on the next start.
 */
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

class ShellStateTest {

    @Test
    fun navigationClosesTheTrayAndThePaletteFollowsTheSavedTheme() {
        // Only the evaluation of TestHome.dir is wanted here, before AppController reads its
        // files.
        TestHome.dir
        val app = AppController()
        assertSame(Palettes.Overworld, ThemeState.palette)

        app.notificationsOpen = true
        app.navigate(Page.PLAY)
        assertEquals(Page.PLAY, app.page)
        assertFalse(app.notificationsOpen)

        app.updateAppearance(ApplyThemeAppearance(ThemeId.NETHER))
        assertSame(Palettes.Nether, ThemeState.palette)

        // The next start paints with the saved theme.
        ThemeState.palette = Palettes.Overworld
        AppController()
        assertSame(Palettes.Nether, ThemeState.palette)
    }
}
