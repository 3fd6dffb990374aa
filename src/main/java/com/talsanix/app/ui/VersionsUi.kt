/*
 * Shows Compose dialogs for picking a game version and for creating an instance.
 * VersionPickerDialog keeps the chosen loader and the search text as local state. Each time the
 * loader changes it asks AppController.instances to load that loader's catalog, then draws
 * whichever CatalogState the controller holds for it, using VersionRow for each entry.
 * NewInstanceDialog keeps the name and the chosen version; while picking is true it shows the
 * picker in its place and stores the pick back into its own state.
 */
package com.talsanix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsanix.app.state.AppController
import com.talsanix.app.state.CatalogState
import com.talsanix.app.ui.components.AdTextField
import com.talsanix.app.ui.components.ChoiceRow
import com.talsanix.app.ui.components.Modal
import com.talsanix.app.ui.components.PrimaryButton
import com.talsanix.app.ui.components.QuietButton
import com.talsanix.app.ui.components.SecondaryButton
import com.talsanix.core.catalog.CatalogEntry
import com.talsanix.core.catalog.ReleaseType
import com.talsanix.core.launch.DownloadedVersions
import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Version picker. AD Client stays at the top as the recommended option. Below it, the
 * catalog of the selected loader is listed, filtered by the search text and the snapshot
 * setting.
 *
 * Loading, failure and "try again" are shown explicitly rather than an empty list.
 */
@Composable
fun VersionPickerDialog(
  app: AppController,
  initial: VersionChoice,
  onPick: (VersionChoice) -> Unit,
  onClose: () -> Unit,
) {
  // The loader starts as the loader of the incoming choice; remember keeps later tab switches
  // across recompositions.
  var loader by remember { mutableStateOf(initial.loader) }
  var query by remember { mutableStateOf("") }
  // This is read again on every recomposition rather than remembered, so the snapshot filter and
  // the hint below always use the current setting.
  val showSnapshots = app.settings.settings.showSnapshots

  // The effect is keyed on loader, so it restarts on every tab switch and requests that loader's
  // catalog without forcing a refresh.
  LaunchedEffect(loader) { app.instances.loadCatalog(loader) }

  // Which versions are already on disk, for the "Downloaded" marker. Off-thread.
  val downloaded by produceState<DownloadedVersions?>(null) {
    // There are no keys, so this runs once while the dialog stays composed; until the IO call
    // returns the value is null and every Downloaded badge stays hidden.
    value = withContext(Dispatchers.IO) { app.instances.downloadedVersions() }
  }

  Modal(onClose = onClose, width = 680.dp) {
    Text("Choose a version", style = MaterialTheme.typography.h6, color = AdColors.text)

    // This row is built by hand instead of coming from a catalog, so it shows whatever the loader
    // tab, the search text or the catalog state.
    VersionRow(
      CatalogEntry(VersionChoice.AD_CLIENT, ReleaseType.RELEASE, "Recommended · performance HUD and presets"),
      selected = initial == VersionChoice.AD_CLIENT,
      downloaded = downloaded?.isDownloaded(VersionChoice.AD_CLIENT) == true,
      onClick = { onPick(VersionChoice.AD_CLIENT) },
    )

    // Changing the loader here restarts the LaunchedEffect above and switches which catalogs entry
    // the box below reads.
    ChoiceRow(Loader.entries.map { it to it.label }, loader, { loader = it })
    AdTextField(query, { query = it }, "Search versions (e.g. 1.20.1)")

    // The fixed height keeps the modal the same size while it moves between spinner, error and
    // list.
    Box(Modifier.fillMaxWidth().height(340.dp), contentAlignment = Alignment.TopStart) {
      // A null entry means no state has been recorded for this loader yet; it is shown like
      // Loading, so the first frame, before the effect runs, shows the spinner.
      when (val state = app.instances.catalogs[loader]) {
        null, CatalogState.Loading -> Row(
          Modifier.align(Alignment.Center),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          CircularProgressIndicator(
            Modifier.width(20.dp).height(20.dp),
            color = AdColors.accent,
            strokeWidth = 2.dp,
          )
          Spacer(Modifier.width(10.dp))
          Text("Loading ${loader.label} versions…", color = AdColors.textMuted)
        }

        is CatalogState.Failed -> Column(
          Modifier.align(Alignment.Center),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          Text("Couldn't load ${loader.label} versions.", color = AdColors.text)
          Text(state.message, color = AdColors.textMuted, style = MaterialTheme.typography.caption)
          Spacer(Modifier.height(8.dp))
          SecondaryButton(
            "Try again",
            onClick = { app.instances.loadCatalog(loader, refresh = true) },
          )
        }

        is CatalogState.Ready -> {
          // Only SNAPSHOT entries are dropped when the setting is off; other non-release types
          // stay. The query is trimmed and matched as a case-insensitive substring, so " 1.20 "
          // keeps 1.20.1 and 1.20.4, and a blank query keeps everything.
          val entries = state.entries
            .filter { showSnapshots || it.type != ReleaseType.SNAPSHOT }
            .filter { query.isBlank() || it.choice.minecraft.contains(query.trim(), ignoreCase = true) }
          // When the filters leave nothing, a message replaces the empty list, so a search that
          // matches nothing is not mistaken for a catalog that is still loading.
          if (entries.isEmpty()) {
            Text(
              "No versions match.",
              color = AdColors.textMuted,
              modifier = Modifier.align(Alignment.Center),
            )
          } else LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Selection compares with the version the dialog was opened with, because a pick is
            // handed straight to onPick and the caller decides what happens next.
            items(entries) { entry ->
              VersionRow(
                entry = entry,
                selected = entry.choice == initial,
                downloaded = downloaded?.isDownloaded(entry.choice) == true,
                onClick = { onPick(entry.choice) },
              )
            }
          }
        }

        else -> {}
      }
    }

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      // The Forge hint outranks the snapshot hint. When neither applies, the empty text still
      // takes the weighted space, so the buttons stay at the right edge.
      val hint = when {
        loader == Loader.FORGE -> "Forge is available for Minecraft 1.13 and newer."
        !showSnapshots -> "Snapshots are hidden. Turn them on in Settings."
        else -> ""
      }
      Text(
        hint,
        color = AdColors.textMuted,
        style = MaterialTheme.typography.caption,
        modifier = Modifier.weight(1f),
      )
      // This makes the same forced reload as Try again, so a Ready list can be fetched again too.
      QuietButton(
        "Refresh list",
        onClick = { app.instances.loadCatalog(loader, refresh = true) },
      )
      PrimaryButton("Close", onClick = onClose)
    }
  }
}

@Composable
private fun VersionRow(
  entry: CatalogEntry,
  selected: Boolean,
  downloaded: Boolean,
  onClick: () -> Unit,
) {
  // Clipping comes before background and border so both follow AdShapes.control. Clickable comes
  // before padding, so the padded area is part of the tap target.
  Row(
    Modifier
      .fillMaxWidth()
      .clip(AdShapes.control)
      .background(if (selected) AdColors.accentSoft else AdColors.surfaceRaised)
      .border(1.dp, if (selected) AdColors.accent else AdColors.border, AdShapes.control)
      .clickable(onClick = onClick)
      .padding(horizontal = 14.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The text column takes the leftover width, so the badges sit at the right and long labels are
    // cut to one ellipsized line.
    Column(Modifier.weight(1f)) {
      Text(
        (if (selected) "✓ " else "") + entry.choice.label,
        color = AdColors.text,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      if (entry.detail.isNotBlank()) {
        Text(entry.detail, color = AdColors.textMuted, style = MaterialTheme.typography.caption)
      }
    }
    // Badge for versions already on disk.
    if (downloaded) {
      Row(
        Modifier
          .padding(end = 6.dp)
          .clip(AdShapes.pill)
          .background(AdColors.accentSoft)
          .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(AdIcons.check, contentDescription = null, tint = AdColors.sage, modifier = Modifier.size(12.dp))
        Spacer(Modifier.width(4.dp))
        Text("Downloaded", color = AdColors.text, style = MaterialTheme.typography.caption)
      }
    }
    // Every type except RELEASE gets a labeled pill, so snapshots and other non-release builds
    // stand out while releases stay plain.
    if (entry.type != ReleaseType.RELEASE) {
      Text(
        entry.type.label,
        color = AdColors.text,
        style = MaterialTheme.typography.caption,
        modifier = Modifier
          .clip(AdShapes.pill)
          .background(AdColors.border)
          .padding(horizontal = 8.dp, vertical = 2.dp),
      )
    }
  }
}

@Composable
fun NewInstanceDialog(app: AppController, onClose: () -> Unit) {
  var name by remember { mutableStateOf("") }
  // This flips on the first edit, so the error for the starting empty name stays hidden; Create is
  // disabled by error whether or not touched is set.
  var touched by remember { mutableStateOf(false) }
  var choice by remember { mutableStateOf(VersionChoice.AD_CLIENT) }
  var picking by remember { mutableStateOf(false) }

  // The error is worked out again on each recomposition; null means the name is accepted, and it
  // alone enables Create.
  val error = app.instances.nameError(name)

  // Every remember call comes before this early return, so name, touched and choice stay alive
  // while the picker replaces the modal and are still there when it closes.
  if (picking) {
    // The current choice is passed in so it shows as selected. A pick stores the new version and
    // closes the picker; closing without a pick keeps the old one.
    VersionPickerDialog(app, choice, onPick = { choice = it; picking = false }, onClose = { picking = false })
    return
  }

  Modal(onClose = onClose) {
    Text("New instance", style = MaterialTheme.typography.h6, color = AdColors.text)
    Text(
      "An instance has its own folder for worlds, mods and settings. You can change its version any time.",
      color = AdColors.textMuted,
    )
    AdTextField(
      value = name,
      onValueChange = { name = it; touched = true },
      label = "Name",
      error = if (touched) error else null,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text("Version: ${choice.label}", color = AdColors.text, modifier = Modifier.weight(1f))
      SecondaryButton("Choose…", onClick = { picking = true })
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
      QuietButton("Cancel", onClick = onClose)
      // Create passes the current name and choice to the controller and closes the dialog at once.
      PrimaryButton(
        "Create",
        onClick = {
          app.instances.create(name, choice)
          onClose()
        },
        enabled = error == null,
      )
    }
  }
}
