package com.talsanix.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.core.platform.HostPlatform
import com.talsanix.core.platform.Trash
import com.talsanix.core.service.FixAction
import com.talsanix.core.service.FriendlyError
import java.awt.Desktop
import java.net.URI
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant

/** Shared formatting + small components across pages. */

val PRESETS = listOf(
    "low_spec" to "Low Spec", "balanced" to "Balanced",
    "low_latency" to "Competitive", "high_quality" to "High Quality",
)

fun presetName(id: String) = PRESETS.firstOrNull { it.first == id }?.second ?: id

fun formatMemory(mb: Int): String {
    val gb = mb / 1024.0
    // Whole gigabytes drop the decimal, so 2048 gives "2 GB" and 1536 gives "1.5 GB". The decimal
    // separator follows the default locale.
    return if (gb % 1.0 == 0.0) "${gb.toInt()} GB" else "%.1f GB".format(gb)
}

/**
 * 59 gives "under a minute", 3599 gives "59 min", and 5400 gives "1.5 h".
 */
fun formatPlaytime(seconds: Long): String = when {
    seconds < 60 -> "under a minute"
    seconds < 3600 -> "${seconds / 60} min"
    else -> "%.1f h".format(seconds / 3600.0)
}

/** Human "N minutes/hours ago" for an epoch-millis timestamp. */
fun timeAgo(epochMillis: Long): String {
    // A timestamp in the future gives a negative duration, which falls into "just now".
    val d = Duration.between(Instant.ofEpochMilli(epochMillis), Instant.now())
    return when {
        d.toMinutes() < 1 -> "just now"
        d.toHours() < 1 -> "${d.toMinutes()} min ago"
        d.toDays() < 1 -> "${d.toHours()} h ago"
        d.toDays() < 30 -> "${d.toDays()} d ago"
        else -> "${d.toDays() / 30} mo ago"
    }
}

/**
 * KB values truncate, so 1536 gives "1 KB". 1.5 MiB gives "1.5 MB".
 */
fun formatBytes(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "${bytes / 1024} KB"
    bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
    else -> "%.2f GB".format(bytes / (1024.0 * 1024 * 1024))
}

/** Reveals a real directory in the system file manager. Never throws. */
fun openFolder(path: Path) {
    // The folder is created first so opening a missing path does not fail. Where Java's desktop
    // can't open it, the desktop's opener gets it; a failure of both is swallowed.
    runCatching {
        Files.createDirectories(path)
        Desktop.getDesktop().open(path.toFile())
    }.onFailure { desktopOpener(path.toString()) }
}

/**
 * Opens a web page in the default browser. Where Java's desktop can't (Linux desktops without
 * GNOME's libraries), the desktop's opener gets it. Never throws.
 */
fun browse(url: String) {
    runCatching { Desktop.getDesktop().browse(URI(url)) }.onFailure { desktopOpener(url) }
}

/** Hands [target] to the desktop's opener (xdg-open); the result tells whether it started. */
internal fun desktopOpener(target: String) = runCatching { ProcessBuilder("xdg-open", target).inheritIO().start() }

/** Copies text to the system clipboard. */
fun copyToClipboard(text: String) {
    // Unlike openFolder, failures here are not caught. The null owner means nothing is told when
    // another app takes the clipboard.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}

/** Moves a path to the OS Trash/Recycle Bin (on Linux, where Java's desktop can't, the desktops' shared trash). */
fun moveToTrash(path: Path): Boolean = runCatching {
    // moveToTrash is only reached once both support checks pass. Any exception turns into false.
    Desktop.isDesktopSupported() &&
        Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH) &&
        Desktop.getDesktop().moveToTrash(path.toFile())
}.getOrDefault(false) || Trash.move(path)

/**
 * Every non-macOS host gets the Recycle Bin wording.
 */
val TRASH_NAME = if (HostPlatform.current.isMac) "Trash" else "Recycle Bin"

/**
 * The second value is true when the move failed. In that case the path is left where it was.
 */
fun trashMessage(path: Path, name: String): Pair<String, Boolean> =
    if (moveToTrash(path)) "$name moved to the $TRASH_NAME" to false
    else "${if (HostPlatform.current.isMac) "macOS" else "Windows"} couldn't move $name to the $TRASH_NAME. Nothing was deleted." to true

/** Friendly failure surface: plain-language title, recovery action, details. */
@Composable
fun ErrorCard(
    error: FriendlyError,
    onAction: () -> Unit,
    onDetails: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This when has no else branch, so a new FixAction value will not compile until it gets a
    // label here. FREE_DISK_SPACE and REINSTALL still call onAction.
    val actionLabel = when (error.action) {
        FixAction.RETRY -> "Try again"
        FixAction.OPEN_SETTINGS -> "Open settings"
        FixAction.FREE_DISK_SPACE -> "OK"
        FixAction.REINSTALL -> "OK"
    }
    Column(
        modifier.widthIn(max = 620.dp).fillMaxWidth()
            .clip(AdShapes.card)
            .background(AdColors.errorSurface.copy(alpha = 0.92f))
            .border(1.dp, AdColors.errorText.copy(alpha = 0.35f), AdShapes.card)
            .padding(Space.l),
        verticalArrangement = Arrangement.spacedBy(Space.s),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(AdIcons.warning, contentDescription = "Problem", modifier = Modifier.size(18.dp), tint = AdColors.errorText)
            Spacer(Modifier.size(Space.s))
            Text(error.title, style = AdType.title)
        }
        Text(error.message, style = AdType.body)
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.CenterVertically) {
            AdButton(actionLabel, onAction, style = ButtonStyle.PRIMARY, compact = true)
            AdButton("Dismiss", onDismiss, compact = true)
            // The weighted spacer pushes "Show details" to the far end of the row.
            Spacer(Modifier.weight(1f))
            AdButton("Show details", onDetails, style = ButtonStyle.GHOST, compact = true)
        }
    }
}

/** Inline state notice. Text is always present so color is never the only cue. */
@Composable
fun InlineNotice(text: String, error: Boolean = false) {
    Row(
        Modifier.fillMaxWidth()
            .clip(AdShapes.control)
            .background(if (error) AdColors.errorSurface else AdColors.accentSoft.copy(alpha = 0.6f))
            .padding(Space.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (error) AdIcons.warning else AdIcons.info,
            null,
            Modifier.size(16.dp),
            tint = if (error) AdColors.errorText else AdColors.sage,
        )
        Spacer(Modifier.size(Space.s))
        Text(text, style = AdType.secondary.copy(color = AdColors.text))
    }
}
