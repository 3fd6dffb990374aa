/*
 * Renders a three-step first-run wizard inside a centred card, keeping the step index, the typed
 * username, an edited flag and the chosen memory size in remembered Compose state so they survive
 * recomposition and moves between steps. Step 0 checks the name through app.accounts, step 1 picks
 * one of the memory options from app.settings, and the last step sets the theme through
 * UpdateAppearanceAction. The Done button is the only place that hands the collected name and
 * megabyte value to app.finishFirstRun.
 */
package com.talsanix.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.talsanix.app.state.AppController
import com.talsanix.app.ui.components.AdTextField
import com.talsanix.app.ui.components.Card
import com.talsanix.app.ui.components.ChoiceRow
import com.talsanix.app.ui.components.FireoutEmblem
import com.talsanix.app.ui.components.PrimaryButton
import com.talsanix.app.ui.components.QuietButton

/** The pickable themes, each with its background art asset. */
private val THEMES = listOf(
    ThemeId.OVERWORLD to "backgrounds/overworld.jpg",
    ThemeId.NETHER to "backgrounds/nether.jpg",
    ThemeId.END to "backgrounds/end.jpg",
)

/**
 * Used only in the header caption; the when block below decides which steps exist, so adding a
 * step means changing both.
 */
private const val STEPS = 3
/**
 * Input longer than this is truncated rather than rejected, so a pasted 20-character name keeps
 * its first 16 characters.
 */
private const val MAX_INPUT = 16
private const val MB_PER_GB = 1024
/**
 * Added before dividing so the RAM figure rounds to the nearest GB instead of down.
 */
private const val HALF_GB = MB_PER_GB / 2

/**
 * First-run setup as a stepped wizard:
 *
 *  1. Username — the offline name used in singleplayer / LAN / offline servers.
 *     Skipped if they signed into a Microsoft account instead.
 *  2. Memory — how much RAM Minecraft may use.
 *  3. Theme — visually pick Overworld, Nether or End, then finish.
 */
@Composable
fun FirstRunScreen(app: AppController) {
    // Index of the shown step: 0 is the username, 1 is memory, and any other value is the theme
    // step.
    var step by remember { mutableStateOf(0) }
    var username by remember { mutableStateOf("") }
    // Stays false until the first edit, so an empty field shows no error when first displayed; the
    // Next button still follows nameError either way.
    var touched by remember { mutableStateOf(false) }
    val options = app.settings.memoryOptions
    // Preselects the first memory option; 3072 is used only when the list is empty, and then the
    // choice row has nothing to mark.
    var memory by remember { mutableStateOf(options.firstOrNull()?.megabytes ?: 3072) }

    // Recomputed from the current text on every recomposition; null means valid, and both the Next
    // button and the Enter key check it.
    val nameError = app.accounts.usernameError(username)
    val focus = remember { FocusRequester() }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Card(Modifier.width(500.dp), padding = 32.dp) {
            // Header.
            Row(verticalAlignment = Alignment.CenterVertically) {
                FireoutEmblem(size = 40.dp)
                Spacer(Modifier.width(14.dp))
                Column {
                    Text("Welcome to Fireout Client", color = AdColors.text, style = MaterialTheme.typography.h6)
                    Text(
                        "Step ${step + 1} of $STEPS",
                        color = AdColors.textMuted,
                        style = MaterialTheme.typography.caption,
                    )
                }
            }

            // The wizard switches between the steps.
            when (step) {
                0 -> {
                    Text("Choose a username", color = AdColors.text, style = MaterialTheme.typography.h5)
                    Text(
                        "This is your offline name, used in singleplayer, on LAN and on offline-mode servers. " +
                            "It isn't a Microsoft account.",
                        color = AdColors.textMuted,
                    )
                    // Enter in the field advances only when the name is valid, which matches the
                    // Next button's enabled state.
                    AdTextField(
                        value = username,
                        onValueChange = { username = it.take(MAX_INPUT); touched = true },
                        label = "Username",
                        modifier = Modifier.fillMaxWidth().focusRequester(focus),
                        error = if (touched) nameError else null,
                        onSubmit = { if (nameError == null) step = 1 },
                    )
                    Text("3–16 letters, numbers or _", color = AdColors.textMuted, style = MaterialTheme.typography.caption)
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The alternate sign-in button appears only when app.microsoft reports
                        // that it is configured.
                        if (app.microsoft.configured) {
                            QuietButton("Sign in with Microsoft instead", onClick = SignInWithBrowserAction(app))
                        }
                        Spacer(Modifier.weight(1f))
                        PrimaryButton("Next", onClick = { step = 1 }, enabled = nameError == null)
                    }
                    // Keyed on Unit, so focus is requested each time this branch enters
                    // composition, including on return via Back.
                    LaunchedEffect(Unit) { focus.requestFocus() }
                    // If the user signed into a Microsoft account instead, this step is done.
                    val microsoftDone = app.accounts.activeAccount?.isMicrosoft ?: false
                    // Runs again whenever microsoftDone changes. Once an account with isMicrosoft
                    // is active, the wizard moves to the memory step, and the same happens on
                    // coming back to this step while that account stays active.
                    LaunchedEffect(microsoftDone) { if (microsoftDone) step = 1 }
                }

                1 -> {
                    Text("How much memory for Minecraft?", color = AdColors.text, style = MaterialTheme.typography.h5)
                    val totalMemoryMb = app.settings.totalMemoryMb
                    // Example: 16000 MB gives (16000 + 512) / 1024 = 16, and 15871 MB gives 16383
                    // / 1024 = 15. A null total drops the sentence.
                    val ramLine = if (totalMemoryMb != null) {
                        "Your PC has ${(totalMemoryMb + HALF_GB) / MB_PER_GB} GB of RAM. "
                    } else ""
                    Text(ramLine + "You can change this later in Settings.", color = AdColors.textMuted)

                    // Choices are keyed by megabytes, so memory holds the raw MB value. The GB
                    // suffix uses integer division, so 1536 MB shows as 1 GB.
                    ChoiceRow(
                        options = options.map { it.megabytes to "${it.label} · ${it.megabytes / MB_PER_GB} GB" },
                        selected = memory,
                        onSelect = { memory = it },
                    )
                    Spacer(Modifier.height(4.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        QuietButton("Back", onClick = { step = 0 })
                        PrimaryButton("Next", onClick = { step = 2 })
                    }
                }

                else -> {
                    Text("Pick your theme", color = AdColors.text, style = MaterialTheme.typography.h5)
                    Text(
                        "Colours and background for the whole launcher. You can change it any time in Settings.",
                        color = AdColors.textMuted,
                    )
                    // Matches the stored theme string against enum names ignoring case, so
                    // "nether" selects NETHER; any other value falls back to OVERWORLD. The
                    // highlight is read from app.appearance rather than local state, so a click
                    // shows only through UpdateAppearanceAction.
                    val current = ThemeId.entries
                        .firstOrNull { it.name.equals(app.appearance.theme, ignoreCase = true) } ?: ThemeId.OVERWORLD
                    // Each card gets equal weight, so the three previews share the row width
                    // evenly.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        THEMES.forEach { (theme, image) ->
                            ThemeChoice(
                                name = theme.label,
                                image = image,
                                selected = theme == current,
                                modifier = Modifier.weight(1f),
                                onClick = UpdateAppearanceAction(app, theme),
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        QuietButton("Back", onClick = { step = 1 })
                        // Passes the selected megabyte value and the username as typed, which is
                        // still empty if step 0 was left through the sign-in path without typing.
                        PrimaryButton("Done", onClick = { app.finishFirstRun(username, memory) })
                    }
                }
            }
        }
    }
}

/** One selectable theme card: a background preview and its name. */
@Composable
private fun ThemeChoice(
    name: String,
    image: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = AdShapes.card
    // Clipping before the border and the clickable keeps both the outline and the press feedback
    // inside the card shape. A selected card gets a thicker accent-coloured outline.
    Column(
        modifier
            .clip(shape)
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) AdColors.accent else AdColors.border,
                shape,
            )
            .clickable(onClick = onClick),
    ) {
        // Loads the background from the resource path and crops it to fill a fixed 84 dp strip, so
        // images of different sizes line up across the row.
        Image(
            painter = painterResource(image),
            contentDescription = "$name theme",
            modifier = Modifier.fillMaxWidth().height(84.dp),
            contentScale = ContentScale.Crop,
        )
        // The label also turns to the accent colour when selected, so the selection shows in both
        // the outline and the text.
        Text(
            name,
            color = if (selected) AdColors.accent else AdColors.text,
            style = MaterialTheme.typography.subtitle2,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        )
    }
}
