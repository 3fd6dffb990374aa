/*
 * Composes the whole app without a display into an image scene. It shows the first-run screen,
 * then every Page after first run is finished, then the notifications panel and then every
 * AppDialog. After each change it renders two frames and rethrows the first failure any frame
 * reported.
 */
package com.talsanix.app.ui

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import com.talsanix.app.TestHome
import com.talsanix.app.state.AppController
import com.talsanix.app.state.AppDialog
import com.talsanix.app.state.Page
import com.talsanix.app.ui.shell.WindowChrome
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import sun.misc.Unsafe
import java.awt.Window
import kotlin.test.Test
import kotlin.test.assertTrue

class AppRootTest {

    @Test
    fun theFirstRunScreenEveryPageAndEveryDialogCompose() {
        TestHome.dir
        val app = AppController()
        assertTrue(app.needsFirstRun)
        // A failure while composing (a missing resource too) or in a page's effect reaches this handler.
        val failures = mutableListOf<Throwable>()
        // Unconfined runs coroutine work in the thread that renders, up to its first suspension,
        // so the handler gets a failure before frames() looks at the list.
        val context = Dispatchers.Unconfined + CoroutineExceptionHandler { _, e -> failures += e }
        val chrome = WindowChrome(window())
        val scene = ImageComposeScene(1440, 860, Density(1f), context) { AppRoot(app, chrome, {}, {}) }
        var time = 0L
        // Two frames a second apart let the page transition finish and the page's first effects run.
        fun frames() = repeat(2) {
            // Changes made outside composition, such as navigate or setting dialog, have to be
            // sent as apply notifications, or the next render would not see them.
            Snapshot.sendApplyNotifications()
            scene.render(time)
            // Render time is in nanoseconds, so each frame moves one second on.
            time += 1_000_000_000L
            failures.firstOrNull()?.let { throw it }
        }
        try {
            frames()
            // needsFirstRun held at the start, so the first frames covered the first-run screen;
            // once it is finished the pages can be visited.
            app.finishFirstRun("Steve", 4096)
            Page.entries.forEach { page ->
                app.navigate(page)
                frames()
            }
            app.notificationsOpen = true
            frames()
            AppDialog.entries.forEach { dialog ->
                app.dialog = dialog
                frames()
            }
        } finally {
            // Closing the scene in finally releases it even when a frame rethrows a failure.
            scene.close()
        }
    }

    /** The title bar and resize frame only keep the window; a headless test can't build a real one. */
    private fun window(): Window {
        // allocateInstance makes a Window without running any constructor, so no window system is
        // touched.
        val field = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }
        return (field.get(null) as Unsafe).allocateInstance(Window::class.java) as Window
    }
}
