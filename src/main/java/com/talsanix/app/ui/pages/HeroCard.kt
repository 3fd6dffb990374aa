/*
 * Builds the home-page summary card from three controller sources: the selected profile, the play
 * state, and any optimisation boost active for that profile. The boost and the profile's version
 * decide the emblem, title, subtitle, and which facts and buttons appear. The play state picks the
 * status text, the progress bar and the error card. Every click handler comes from a factory
 * function that takes the controller, so this function only lays things out.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talsanix.app.state.AppController
import com.talsanix.app.state.PlayState
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.AdProgress
import com.talsanix.app.ui.components.FireoutEmblem
import com.talsanix.app.ui.components.Panel
import com.talsanix.app.ui.components.PlayButton

// The hero card at the top of the home page: profile summary, play controls and the status line.
@Composable
internal fun HeroCard(app: AppController) {
    // This is null when no profile is selected. Every use below then falls back to a placeholder
    // or skips the element.
    val profile = app.settings.profile
    // The state is read once, so every branch in this composition sees one consistent value.
    val state = app.play.state
    // A non-null boost for this profile drives the title, the subtitle and the hiding of "Change
    // version" below.
    val activeBoost = app.optimisation.activeFor(profile)

    // The card is capped at 760dp wide on large windows and fills narrower ones.
    Panel(modifier = Modifier.widthIn(max = 760.dp).fillMaxWidth(), padding = Space.xl) {
        Text(
            text = "READY TO PLAY",
            style = AdType.label.copy(color = AdColors.sage)
        )

        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Boosted profiles always show the emblem; plain ones only when the version bundles the client.
            if (activeBoost != null || profile?.version?.includesAdClient == true) {
                FireoutEmblem(size = 44.dp, modifier = Modifier.padding(end = Space.l))
            }

            // weight(1f) gives the text the leftover width, so the emblem and button keep their
            // natural size.
            Column(modifier = Modifier.weight(1f)) {
                // The boost name wins over the version label; with neither, a placeholder is shown
                // rather than an empty title.
                val title = activeBoost?.displayName ?: profile?.version?.label ?: "No version selected"
                Text(text = title, style = AdType.pageTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Without a selected version, the plain subtitle falls back to the same Minecraft
                // number the boosted one shows.
                val subtitle = if (activeBoost != null) "Minecraft 1.21.11 · Fabric · its own profile folder" else "Minecraft ${profile?.version?.minecraft ?: "1.21.11"}"
                Text(text = subtitle, style = AdType.secondary)
            }

            if (activeBoost == null) {
                // Disabled while play is busy, so the version cannot change mid-launch.
                AdButton("Change version", onClick = heroCardPickVersion(app), icon = AdIcons.refresh, enabled = !app.play.isBusy)
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.s),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each fact shows an em dash when there is no profile.
            Fact(icon = AdIcons.folder, label = "Profile", value = profile?.name ?: "—", onClick = heroCardNavigatePlay(app))
            // formatMemory receives megabytes. With no profile, the let is skipped and the dash
            // shows.
            Fact(icon = AdIcons.memory, label = "Memory", value = profile?.let { formatMemory(it.maxMemoryMb) } ?: "—", onClick = heroCardNavigatePerformance(app))
            // The Preset fact depends only on the version bundling the client, not on an active
            // boost, unlike the emblem check above.
            if (profile?.version?.includesAdClient == true) {
                Fact(icon = AdIcons.performance, label = "Preset", value = presetName(app.settings.settings.performancePreset), onClick = heroCardNavigatePerformanceFromPreset(app))
            } else {
                // A missing profile, version, loader or label all lead to the dash.
                Fact(icon = AdIcons.cube, label = "Loader", value = profile?.version?.loader?.label ?: "—", onClick = heroCardPickVersionFromLoader(app))
            }
        }

        Spacer(modifier = Modifier.height(Space.xs))

        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.l),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed 320dp width keeps the button steady, while the status column beside it
            // takes the remaining width through weight.
            PlayButton(
                state = state,
                onClick = heroCardPlay(app),
                modifier = Modifier.width(320.dp)
            )

            // weight(1f) lets the status text wrap within whatever space is left after the button.
            Column(modifier = Modifier.weight(1f)) {
                // This `when` covers every PlayState without an else branch, so adding a state
                // forces a new message here.
                val text = when (state) {
                    PlayState.Idle -> "Press Play or Enter. Missing files are fetched and checked automatically."
                    PlayState.Running -> "Minecraft is running. Have fun."
                    is PlayState.Working -> if (state.progress.repairing) "Checking and repairing game files…" else "Getting everything ready…"
                    is PlayState.Failed -> "Something needs attention — see below."
                }
                Text(text = text, style = AdType.secondary)

                // The bar only appears in Working, the only state that carries progress.
                if (state is PlayState.Working) {
                    // The fraction is passed through unchanged from the progress object.
                    AdProgress(progress = state.progress.fraction, modifier = Modifier.padding(top = Space.s))
                }
            }
        }

        // state is a local val, so the check smart-casts it to Failed and exposes error; the
        // callbacks receive this exact failed state.
        if (state is PlayState.Failed) {
            // The error card sits inside the panel below the play row, so the card grows while a
            // failure is shown.
            ErrorCard(
                error = state.error,
                onAction = heroCardFailedAction(state, app),
                onDetails = heroCardShowDetails(app, state),
                onDismiss = heroCardDismissError(app)
            )
        }
    }
}
