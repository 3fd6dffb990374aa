/*
 * Builds the home page's side column as a stack of panels: the active account with its sign-in
 * status, six quick-access tiles, up to four recent profiles, up to three notifications and the
 * newest release notes. Everything is read from the controller and the passed lists on each
 * recomposition. Clicks go to navigation callbacks built per call. The activity and release-note
 * panels disappear entirely when their source is empty.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talsanix.app.state.AppController
import com.talsanix.app.state.NoticeKind
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.WhatsNew
import com.talsanix.app.ui.components.AccountBadge
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.Panel
import com.talsanix.app.ui.components.PlayerHead
import com.talsanix.app.ui.components.Tag
import com.talsanix.core.activity.ProfileStats

/**
 * Side column of the home page: the account, quick-access navigation, the
 * recently played list, the activity feed and "what's new".
 * [counts] is null while the badge counts are not known; the tiles then show no number.
 */
@Composable
internal fun SideColumn(
    app: AppController,
    recent: List<ProfileStats>,
    counts: Counts?,
) {
    // activeAccount may be null, and every use below has a fallback, so the panel still renders
    // with no account.
    val account = app.accounts.activeAccount

    // Account: the "who am I playing as" identity block; informative, not a launch gate.
    Panel(title = "Account") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With no account, the head gets a null skin path and "?" as its name.
            PlayerHead(
                skinPath = account?.skinFilePath,
                name = account?.username ?: "?",
                size = 40.dp,
                revision = app.accounts.skinRevision,
            )
            Spacer(Modifier.width(Space.m))
            // The weighted column takes the leftover width, which keeps the Manage button pinned
            // to the right edge.
            Column(Modifier.weight(1f)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Space.s),
                ) {
                    Text(account?.username ?: "No account", style = AdType.title)
                    // The badge is drawn only when an account exists; the name falls back to "No
                    // account".
                    account?.let { AccountBadge(it) }
                }
                Text(
                    when {
                        // Handling null first lets the later branches read account fields without
                        // null checks, through a smart cast.
                        account == null -> "Add an account to play"
                        // The needsSignIn case must stay above the plain isMicrosoft case, or an
                        // account with an expired sign-in would read as "Signed in".
                        account.isMicrosoft && account.needsSignIn ->
                            "Sign in again to play online"
                        // A signed-in Microsoft account reads as able to play online and on
                        // Realms; any non-Microsoft account falls to the offline line.
                        account.isMicrosoft -> "Signed in · online servers and Realms"
                        else -> "Singleplayer, LAN and offline-mode servers"
                    },
                    style = AdType.secondary,
                )
            }
            // Shown even with no account, since this is the route to adding one.
            AdButton("Manage", sideColumnManageAccounts(app), compact = true)
        }
    }

    // Quick access, navigation that does not cost a sidebar icon.
    Panel(title = "Quick access") {
        // The six tiles sit in two rows of three.
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.s),
        ) {
            // Each tile takes weight 1f, so the three tiles in a row split its width equally
            // whatever their labels.
            QuickTile(AdIcons.mods, "Mods", counts?.mods, Modifier.weight(1f), sideColumnMods(app))
            // While counts is null, the safe calls pass null and every counted tile shows Open
            // instead of a number.
            QuickTile(AdIcons.worlds, "Worlds", counts?.worlds, Modifier.weight(1f), sideColumnWorlds(app))
            QuickTile(AdIcons.gallery, "Screenshots", counts?.screenshots, Modifier.weight(1f), sideColumnGallery(app))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.s),
        ) {
            // Skins and Servers always pass null, so these two tiles never show a number, even
            // once counts is known.
            QuickTile(AdIcons.skins, "Skins", null, Modifier.weight(1f), sideColumnSkins(app))
            QuickTile(AdIcons.servers, "Servers", null, Modifier.weight(1f), sideColumnServers(app))
            // Packs is the only tile in this row that can show a number, taken from counts.packs.
            QuickTile(AdIcons.resourcePacks, "Packs", counts?.packs, Modifier.weight(1f), sideColumnResourcePacks(app))
        }
    }

    // Recently played, from the play-time model.
    Panel(title = "Recently played") {
        if (recent.isEmpty()) {
            Text(
                "Nothing yet. Your launches and playtime will appear here.",
                style = AdType.secondary,
            )
        } else {
            // Caps the list at four rows and keeps the order of recent, so sorting is the caller's
            // job.
            recent.take(4).forEach { stats ->
                Row(
                    Modifier.fillMaxWidth()
                        .clip(AdShapes.control)
                        .clickable(onClick = sideColumnSelectInstance(app, stats))
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The text column is weighted so the playtime tag keeps its width at the end
                    // of the row.
                    Column(Modifier.weight(1f)) {
                        // Name and version lines are held to one line each so every row keeps the
                        // same height.
                        Text(stats.profileName, style = AdType.title, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                        Text(
                            "${stats.version} · ${timeAgo(stats.lastPlayed)}",
                            style = AdType.secondary, maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The profile's total playtime in seconds is formatted by formatPlaytime and
                    // shown in a tag.
                    Tag(formatPlaytime(stats.seconds))
                }
            }
        }
    }

    // Activity: a minimal feed of recent launcher events.
    val notices = app.notifications.items.take(3)
    // With no notifications the Activity panel is left out entirely rather than shown empty; at
    // most the first three items appear, in list order.
    if (notices.isNotEmpty()) {
        Panel(title = "Activity") {
            notices.forEach { notice ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A when used as an expression has no else here, so adding a NoticeKind value
                    // stops this compiling until it is given a colour.
                    val tone = when (notice.kind) {
                        NoticeKind.ERROR -> AdColors.errorText
                        NoticeKind.SUCCESS -> AdColors.success
                        NoticeKind.PROGRESS -> AdColors.accent
                        NoticeKind.INFO -> AdColors.sage
                    }
                    // A 7 dp dot, clipped to a pill shape and tinted by the notice kind, marks
                    // each row.
                    Box(Modifier.size(7.dp).clip(AdShapes.pill).background(tone))
                    Spacer(Modifier.width(Space.s))
                    // The weight lets a long title ellipsize while the timestamp keeps its full
                    // width.
                    Text(
                        notice.title, style = AdType.secondary.copy(color = AdColors.text),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // The notice time is shown as stored text, in the monospace style.
                    Text(notice.time, style = AdType.mono)
                }
            }
        }
    }

    // What shipped recently: the newest "what's new" entry.
    WhatsNew.entries.firstOrNull()?.let { release ->
        Panel(title = "What's new · v${release.version}") {
            // Only the first WhatsNew entry is shown; with no entries the whole panel is skipped.
            Text(release.title, style = AdType.title)
            // Each item becomes its own line, with the bullet written as a text prefix.
            release.items.forEach { item ->
                Text("•  $item", style = AdType.secondary)
            }
        }
    }
}
