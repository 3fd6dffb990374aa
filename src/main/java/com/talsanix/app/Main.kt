/*
 * Starts the launcher as a single running instance. The first process takes a file lock and
 * listens for focus requests from later launches. A later launch instead asks the running instance
 * to come forward, then exits. The running process builds one AppController and opens an
 * undecorated Compose window sized to the screen. Focus requests, window requests and notices from
 * the controller are routed into that AWT window. Every close path goes through one shutdown
 * lambda, which releases the notifier, channel and lock before exiting.
 */
package com.talsanix.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.talsanix.app.state.AppController
import com.talsanix.app.state.WindowRequest
import com.talsanix.app.ui.AdTheme
import com.talsanix.app.ui.AppRoot
import com.talsanix.app.ui.components.BrandAssets
import com.talsanix.app.ui.homeHasFocus
import com.talsanix.app.ui.shell.WindowChrome
import com.talsanix.infra.lock.SingleInstanceFileLock

import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.nio.file.Files
import java.nio.file.Path

fun main() {
    Files.createDirectories(AppPaths.launcherRoot)
    val instanceLock = createInstanceLock()
    // A null lock means both lock paths failed, and the launch goes ahead without single-instance
    // checking. Only a lock that exists but was not acquired sends this process down the hand-off
    // path.
    if (instanceLock != null && !instanceLock.acquired()) {
        SingleInstanceChannel.requestFocus(AppPaths.instancePortFile)
        instanceLock.close()
        return
    }
    val channel = SingleInstanceChannel(AppPaths.instancePortFile)
    val app = AppController()
    // A failure to start listening is ignored, so the window still opens.
    runCatching { channel.listen(app::requestFocus) }
    val notifier = SystemNotifier()
    application {
        val windowState = rememberWindowState(position = WindowPosition(Alignment.Center), size = initialSize())
        // Shared by the close request, EXIT window requests, the AppRoot close action and a
        // successful update install, so each exit releases resources in the same order.
        val shutdown: () -> Unit = {
            notifier.dispose()
            channel.close()
            instanceLock?.close()
            exitApplication()
        }
        Window(
            onCloseRequest = shutdown,
            state = windowState,
            title = "Fireout Client",
            icon = painterResource(BrandAssets.iconPath(ICON_PAINTER_SIZE)),
            undecorated = true,
            transparent = false,
            resizable = true,
            // Releasing Enter while the home screen has focus starts the game.
            onKeyEvent = { event ->
                val play = event.key == Key.Enter && event.type == KeyEventType.KeyUp
                if (play && homeHasFocus(app)) { app.play.play(); true } else false
            },
        ) {
            LaunchedEffect(Unit) { window.iconImages = BrandAssets.windowIcons() }
            WindowEffects(app, windowState, shutdown)
            val chrome = remember { WindowChrome(window) }
            // Reassigned on each recomposition of the window content. Focus is read when a notice
            // arrives, not when the handler is set.
            app.notifications.onNotice = { notice ->
                // Only notify through the system when the launcher window is in the background.
                if (app.appearance.systemNotifications && !window.isFocused) notifier.show(notice)
            }
            AdTheme { AppRoot(app, chrome, onClose = shutdown, onInstallUpdate = { if (app.updates.install()) shutdown() }) }
        }
    }
}

@Composable
internal fun FrameWindowScope.WindowEffects(
    app: AppController,
    windowState: WindowState,
    shutdown: () -> Unit,
) {
    LaunchedEffect(Unit) { window.minimumSize = Dimension(MIN_WIDTH, MIN_HEIGHT) }
    // Keyed on the counter, so each increment reruns the effect. The > 0 check skips the run from
    // the initial composition.
    LaunchedEffect(app.focusRequests) {
        if (app.focusRequests > 0) {
            windowState.isMinimized = false
            window.toFront()
            window.requestFocus()
        }
    }
    LaunchedEffect(app.windowRequest) {
        when (app.windowRequest) {
            WindowRequest.MINIMIZE -> windowState.isMinimized = true
            WindowRequest.RESTORE -> { windowState.isMinimized = false; window.toFront() }
            WindowRequest.EXIT -> shutdown()
            else -> Unit
        }
        // Resetting to null lets the same request work again later: MINIMIZE, then null, then
        // MINIMIZE changes the key each time. The rerun caused by null falls into the else branch.
        app.windowRequest = null
    }
}

/**
 * Caps the default size at a share of the usable screen. On a 1600×900 area, width is min(1440,
 * 1440) = 1440 and height is min(860, 810) = 810.
 */
private fun initialSize(): DpSize {
    val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    val width = minOf(DEFAULT_WIDTH, (screen.width * SCREEN_SHARE).toInt())
    val height = minOf(DEFAULT_HEIGHT, (screen.height * SCREEN_SHARE).toInt())
    return DpSize(width.dp, height.dp)
}

/**
 * If the lock under the launcher root cannot be created, one under the temp directory is tried.
 * Null is returned only if both fail.
 */
private fun createInstanceLock(): SingleInstanceFileLock? =
    runCatching { SingleInstanceFileLock(AppPaths.lockFile) }
        .getOrElse {
            val fallback = Path.of(System.getProperty("java.io.tmpdir"), "FireoutClient", "launcher.lock")
            runCatching { SingleInstanceFileLock(fallback) }.getOrNull()
        }

private const val ICON_PAINTER_SIZE = 256
private const val MIN_WIDTH = 900
private const val MIN_HEIGHT = 560
private const val DEFAULT_WIDTH = 1440
private const val DEFAULT_HEIGHT = 860
/**
 * Largest fraction of the usable screen width and height that the initial window may take.
 */
private const val SCREEN_SHARE = 0.90
