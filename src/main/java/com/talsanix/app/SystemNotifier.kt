package com.talsanix.app

import com.talsanix.app.state.Notice
import com.talsanix.app.state.NoticeKind
import com.talsanix.app.ui.components.BrandAssets
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage

/**
 * Posts [Notice]s as OS tray notifications on a lazily created SystemTray icon.
 * Best-effort: silently disabled if the platform has no tray or the icon
 * cannot be added.
 */
internal class SystemNotifier {
    private val icon: TrayIcon? by lazy {
        if (!SystemTray.isSupported()) return@lazy null
        runCatching {
            // Falls back to a blank transparent 32×32 image when the brand art cannot be loaded.
            val image = BrandAssets.loadIcon(ICON) ?: BufferedImage(ICON, ICON, BufferedImage.TYPE_INT_ARGB)
            TrayIcon(image, "Fireout Client").apply {
                isImageAutoSize = true
                SystemTray.getSystemTray().add(this)
            }
        }.getOrNull()
    }

    fun show(notice: Notice) {
        // Only ERROR gets the error style; every other kind shows as INFO.
        val type = when (notice.kind) {
            NoticeKind.ERROR -> TrayIcon.MessageType.ERROR
            else -> TrayIcon.MessageType.INFO
        }
        // A blank message falls back to the title so the bubble is never empty.
        icon?.displayMessage(notice.title, notice.message.ifBlank { notice.title }, type)
    }

    fun dispose() {
        runCatching { icon?.let { SystemTray.getSystemTray().remove(it) } }
    }

    private companion object {
        // Tray icon size in pixels, used for both the loaded art and the fallback image.
        const val ICON = 32
    }
}
