/*
 * Builds the performance settings page for the active launch profile, combining in-game preset
 * cards, memory, Java selection and JVM arguments. PerformancePage reads the profile from
 * app.settings and arranges the panels in two columns or one, depending on the available width.
 * PresetPanel compares the stored preset id with the ids in PRESET_INFO to mark the chosen card
 * and writes new choices back through app.settings. It also offers a memory suggestion, capped at
 * the settings' maximum. JvmPanel edits a local copy of the profile's arguments and writes it only
 * when Save is pressed.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.talsanix.app.state.AppController
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.AdTextField
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.app.ui.components.PageHeader
import com.talsanix.app.ui.components.Panel
import com.talsanix.app.ui.components.Tag
import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.model.VersionChoice

// Performance Lab: in-game presets, memory, Java, and JVM arguments.

private data class PresetInfo(
    val id: String,
    val name: String,
    val summary: String,
    val changes: List<String>,
    val memoryMb: Int
)

/**
 * List order sets card order and how cards fall into rows. Each id is matched by plain string
 * equality against the stored performancePreset. If the stored id matches no entry, no card is
 * marked and no memory suggestion is offered. memoryMb is only a suggestion and is capped by the
 * settings' maximum wherever it is shown.
 */
private val PRESET_INFO = listOf(
    PresetInfo(
        "low_spec",
        "Low Spec",
        "For older or integrated graphics.",
        listOf(
            "Render distance 8, simulation 6",
            "Minimal particles, entities drawn to 80%",
            "Clouds and weather effects off",
            "Chunk updates paced to smooth frame times",
            "VSync off, frame rate unlimited"
        ),
        3072
    ),
    PresetInfo(
        "balanced",
        "Balanced",
        "A good default for most PCs.",
        listOf(
            "Render distance 12, simulation 10",
            "Decreased particles, entities at 100%",
            "Clouds and weather on",
            "VSync off, frame rate unlimited"
        ),
        4096
    ),
    PresetInfo(
        "low_latency",
        "Competitive",
        "Responsiveness first (the mod's Low Latency preset).",
        listOf(
            "Render distance 10, simulation 8",
            "Minimal particles, entities at 85%",
            "Clouds and weather off",
            "Chunk updates paced",
            "VSync off, frame rate unlimited"
        ),
        4096
    ),
    PresetInfo(
        "high_quality",
        "High Quality",
        "For strong PCs: see further, keep every effect.",
        listOf(
            "Render distance 16, simulation 12",
            "All particles, entities at 125%",
            "Clouds and weather on",
            "VSync off, frame rate unlimited"
        ),
        6144
    )
)

// Java's G1 tuning for shorter pauses.
private const val G1_FLAGS =
    "-XX:+UseG1GC -XX:+ParallelRefProcEnabled -XX:MaxGCPauseMillis=200 " +
        "-XX:+UnlockExperimentalVMOptions -XX:+DisableExplicitGC " +
        "-XX:G1NewSizePercent=30 -XX:G1MaxNewSizePercent=40 " +
        "-XX:G1HeapRegionSize=8M -XX:G1ReservePercent=20 " +
        "-XX:InitiatingHeapOccupancyPercent=15"

@Composable
fun PerformancePage(app: AppController) {
    // With no active profile, the composable returns before emitting anything, so the page stays
    // blank.
    val profile = app.settings.profile ?: return
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = Space.page, vertical = Space.xl)
    ) {
        PageHeader(
            "Performance Lab",
            "${profile.name} · ${profile.version.label}"
        )
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // For example, at 1200dp all presets share one row and Memory sits beside Java and
            // JVM. At 700dp the presets go two per row and every panel is stacked.
            val wide = maxWidth >= WIDE
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Space.l)
            ) {
                // Wide layout passes the full table size, so chunking yields a single row. Narrow
                // layout passes 2, so the four presets form two rows of two.
                PresetPanel(app, profile, if (wide) PRESET_INFO.size else 2)
                if (wide) {
                    Row(horizontalArrangement = Arrangement.spacedBy(Space.l)) {
                        Column(Modifier.weight(1f)) { Panel(title = "Memory") { MemoryControl(app) } }
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(Space.l)
                        ) {
                            JavaPanel(app, profile)
                            JvmPanel(app, profile)
                        }
                    }
                } else {
                    Panel(title = "Memory") { MemoryControl(app) }
                    JavaPanel(app, profile)
                    JvmPanel(app, profile)
                }
            }
        }
    }
}

/**
 * Width threshold compared against maxWidth inside BoxWithConstraints.
 */
private val WIDE = 980.dp

/**
 * Used only inside the notice text.
 */
private const val VERSION_HINT = "Fabric 1.21.11"

@Composable
private fun PresetPanel(app: AppController, profile: LaunchProfile, perRow: Int) {
    // When the profile's version lacks the client, cards are still drawn and still marked as
    // selected, but clicks are disabled and a notice with a version-switch button is shown
    // instead.
    val injectable = profile.version.includesAdClient
    val current = app.settings.settings.performancePreset
    Panel(title = "In-game preset") {
        if (!injectable) {
            InlineNotice(
                "Presets are applied by the Fireout Client mod, which runs on " +
                    "$VERSION_HINT. This profile uses ${profile.version.label}, " +
                    "so only memory and Java settings below apply."
            )
            AdButton("Switch to Fireout Client", { app.instances.setVersion(VersionChoice.AD_CLIENT) }, compact = true)
        }
        // Each chunk becomes one Row. Every card has weight 1f, so cards in a row share its width
        // equally.
        for (row in PRESET_INFO.chunked(perRow)) {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.m)) {
                for (preset in row) {
                    val selected = current == preset.id
                    // Selection changes only the fill, the border width and the border colour. The
                    // clickable comes before padding, so the whole card area, padding included,
                    // responds to taps. It is enabled only for injectable profiles.
                    Column(
                        Modifier
                            .weight(1f)
                            .clip(AdShapes.card)
                            .background(if (selected) AdColors.accentSoft else AdColors.text.copy(alpha = 0.035f))
                            .border(
                                if (selected) 2.dp else 1.dp,
                                if (selected) AdColors.accent else AdColors.border.copy(alpha = 0.6f),
                                AdShapes.card
                            )
                            .clickable(enabled = injectable) { app.settings.setPerformancePreset(preset.id) }
                            .padding(Space.m),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(
                            (if (selected) "✓ " else "") + preset.name,
                            style = AdType.section
                        )
                        Text(preset.summary, style = AdType.secondary)
                        for (change in preset.changes) {
                            Text("•  $change", style = AdType.secondary.copy(color = AdColors.text))
                        }
                        Spacer(Modifier.size(4.dp))
                        // The shown figure is capped at the maximum. For example, High Quality's
                        // 6144 MB displays as 4096 MB when maxMemoryMb is 4096.
                        Tag("Suggested memory ${formatMemory(preset.memoryMb.coerceAtMost(app.settings.maxMemoryMb))}")
                    }
                }
            }
        }
        Text(
            "The preset is applied the next time Minecraft starts. Real gains depend " +
                "on your PC, so compare with the in-game FPS overlay.",
            style = AdType.secondary
        )
        // Offer a memory suggestion matching the chosen preset.
        val suggest = PRESET_INFO.firstOrNull { it.id == current }
            ?.memoryMb
            ?.coerceAtMost(app.settings.maxMemoryMb)
        // The button appears only when the stored preset matches a table entry and the capped
        // suggestion differs from the profile's current memory. For example, with Balanced
        // selected and the profile at 2048 MB, it offers 4096. Once the profile holds that value,
        // the button is hidden.
        if (suggest != null && suggest != profile.maxMemoryMb) {
            AdButton(
                "Use suggested memory (${formatMemory(suggest)})",
                { app.settings.setMemory(suggest) },
                compact = true
            )
        }
    }
}

@Composable
private fun JavaPanel(app: AppController, profile: LaunchProfile) {
    Panel(title = "Java") {
        Text(
            "Each version needs a specific Java: 8 for old versions, 17 for " +
                "1.18–1.20.4, 21 for newer ones. Automatic picks and downloads the " +
                "right one.",
            style = AdType.secondary
        )
        JavaControl(app, profile)
        // Rescan is independent of the profile; the result is whatever app.java.scan updates.
        AdButton("Scan this PC again", { app.java.scan() }, style = ButtonStyle.GHOST, compact = true)
    }
}

@Composable
private fun JvmPanel(app: AppController, profile: LaunchProfile) {
    Panel(title = "JVM arguments") {
        // The edit buffer starts as the profile's arguments joined by spaces. Keying remember on
        // profile.id discards unsaved edits when another profile becomes active.
        val args = remember(profile.id) { mutableStateOf(profile.jvmArgs.joinToString(" ")) }
        AdTextField(args.value, { args.value = it }, "Extra JVM arguments", singleLine = false)
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            // Save stays disabled while the text equals the profile's joined arguments, so it
            // turns on only after an actual edit. The raw text is passed through unsplit.
            AdButton(
                "Save",
                { app.settings.setJvmArgs(args.value) },
                style = ButtonStyle.PRIMARY,
                enabled = args.value != profile.jvmArgs.joinToString(" "),
                compact = true
            )
            // Replaces the whole field with the G1 flag string rather than appending to it.
            // Nothing is stored until Save is pressed.
            AdButton("Use recommended G1 flags", { args.value = G1_FLAGS }, compact = true)
            // Clearing only empties the buffer. Saving afterwards passes an empty string, and Save
            // is enabled only if the profile had arguments.
            AdButton("Clear", { args.value = "" }, style = ButtonStyle.GHOST, compact = true)
        }
        Text(
            "Optional. The recommended flags tune Java's G1 garbage collector for " +
                "shorter pauses, which can reduce stutter on some PCs. Memory is set " +
                "above, so don't add -Xmx here.",
            style = AdType.secondary
        )
    }
}
