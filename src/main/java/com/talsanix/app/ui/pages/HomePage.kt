package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talsanix.app.state.AppController
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.core.activity.ProfileStats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The launcher's home page: a greeting and the last-played line above Boost FPS and the hero
// card, with the side column beside them on a wide window or below them on a narrow one.

// Most recent sessions shown.
private const val MAX_RECENT = 4

// Most notices shown.
private const val MAX_NOTICES = 3

@Composable
fun HomePage(app: AppController) {
    val profile = app.settings.profile
    val account = app.accounts.activeAccount

    // Loaded off the main thread and reloaded whenever sessionsChanged changes.
    val recent by produceState(initialValue = emptyList<ProfileStats>(), app.play.sessionsChanged) {
        // Until the first load finishes, recent stays empty and the subtitle shows the invitation
        // text.
        value = withContext(Dispatchers.IO) { homeRecent(app) }
    }

    // Counts for the selected profile, keyed on its game directory and version (another version
    // brings its own mods back) and reloaded when sessionsChanged changes; null without a profile.
    val counts by produceState<Counts?>(initialValue = null, profile?.gameDir, profile?.version, app.play.sessionsChanged) {
        // With no profile this sets null without touching the IO dispatcher.
        value = profile?.let { withContext(Dispatchers.IO) { homeCounts(it) } }
    }

    // Side by side on a wide canvas; on a narrow one the side column stacks under the main column.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Strictly greater: at exactly 1100dp the layout is still the narrow, stacked one.
        val wide = maxWidth > 1100.dp
        Row(
            Modifier
                .fillMaxSize()
                .padding(horizontal = Space.page, vertical = Space.xl),
            horizontalArrangement = Arrangement.spacedBy(Space.xxl),
            verticalAlignment = Alignment.Top
        ) {
            // The weight makes this column take whatever width is left after the 400dp side column
            // and the spacing.
            Column(
                Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Space.l),
                horizontalAlignment = Alignment.Start
            ) {
                // A short personal greeting above the last-played line.
                Text(greeting(account?.username), style = AdType.display)
                // Uses the first entry of recent; an empty list gives the invitation line.
                Text(
                    subtitle(recent.firstOrNull()),
                    style = AdType.secondary.copy(color = AdColors.sage)
                )
                // Flexible gap between the headline and the controls below.
                Spacer(Modifier.weight(1f).height(Space.xl))
                BoostFpsSection(app)
                HeroCard(app)
                // Only one of this call and the side column below renders SideColumn, so `!wide`
                // and `wide` must stay exact opposites or it shows twice or not at all.
                if (!wide) SideColumn(app, recent, counts)
            }
            if (wide) {
                Column(
                    Modifier.width(400.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(Space.l),
                    horizontalAlignment = Alignment.Start
                ) {
                    SideColumn(app, recent, counts)
                }
            }
        }
    }
}

/** "Good morning, User" from the wall clock and the signed-in name. */
private fun greeting(name: String?): String {
    val hour = java.time.LocalTime.now().hour
    // Hours 0 to 4 fall through to "Good evening" together with 18 to 23, so 3 a.m. reads as
    // evening.
    val part = when (hour) {
        in 5..11 -> "Good morning"
        in 12..17 -> "Good afternoon"
        else -> "Good evening"
    }
    // Without a signed-in name the greeting is the bare phrase, e.g. "Good afternoon".
    return if (name != null) "$part, $name" else part
}

/** The line under the greeting: what you would pick up, or an invitation to start. */
private fun subtitle(last: ProfileStats?): String {
    if (last == null) return "Pick a version and press Play. Everything else is set up for you."
    return "Last played ${last.profileName} · ${last.version} · ${timeAgo(last.lastPlayed)}"
}
