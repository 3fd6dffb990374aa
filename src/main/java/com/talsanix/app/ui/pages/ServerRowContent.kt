/*
 * Draws one row of the server list in Compose. The serverRow function, an extension on
 * ColumnScope, packs its arguments into a ServerRowContent and runs that object's invoke operator
 * inside the same scope, so the row reads everything from constructor fields. The row shows the
 * server's icon or a fallback, its name and address, and its ping status, followed by star, edit,
 * remove and Join controls. Clicks act on what the caller passed in: the favourites, editing,
 * message and reload states, the server list and the app's play controller.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsanix.app.state.AppController
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.AdIconButton
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.app.ui.components.CoverImage
import com.talsanix.app.ui.components.Tag
import com.talsanix.core.servers.ServerEntry
import com.talsanix.core.servers.ServerList

/**
 * Holds every input for a single row; it is built anew each time serverRow runs, so the fields are
 * fixed for that pass and any change arrives through the caller's MutableState objects.
 */
internal class ServerRowContent(
  private val favorite: Boolean,
  private val server: ServerEntry,
  private val app: AppController,
  private val icon: ImageBitmap?,
  private val ping: Ping,
  private val favoritesState: androidx.compose.runtime.MutableState<Set<String>>,
  private val index: Int,
  private val editingState: androidx.compose.runtime.MutableState<Pair<Int?, ServerEntry>?>,
  private val list: ServerList,
  private val messageState: androidx.compose.runtime.MutableState<Pair<String, Boolean>?>,
  private val reloadState: androidx.compose.runtime.MutableState<Int>
) {
  @Composable
  operator fun ColumnScope.invoke() {
    Row(
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Box(
        modifier = Modifier.size(48.dp).clip(AdShapes.control).background(AdColors.surfaceRaised),
        contentAlignment = Alignment.Center,
      ) {
        // A null icon shows the generic servers icon, tinted muted, in the same 48 dp rounded box.
        if (icon != null) {
          CoverImage(icon)
        } else {
          Icon(AdIcons.servers, null, tint = AdColors.textMuted)
        }
      }
      Spacer(Modifier.width(Space.m))
      // The weight of 1 lets the text column take all width left over, which keeps the buttons
      // pinned to the row's right edge.
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(3.dp),
      ) {
        Row(
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          // Only the name is cut to one line with an ellipsis, while the address beside it has no
          // line limit.
          Text(server.name, style = AdType.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
          Text(server.address, style = AdType.mono)
        }
        // The Online and Offline cases are matched explicitly, and any other Ping value shows the
        // checking text.
        when (val status = ping) {
          is Ping.Online -> {
            // A blank MOTD falls back to "No description", and longer ones are cut after two
            // lines.
            Text(
              status.status.motd.ifBlank { "No description" },
              style = AdType.secondary,
              maxLines = 2,
              overflow = TextOverflow.Ellipsis
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
              Tag("● Online", color = AdColors.success)
              // Reads as online over max players, for example 3 online of 20 gives "3/20 players".
              Tag("${status.status.online}/${status.status.max} players")
              Tag("${status.status.latencyMs} ms")
              Tag(status.status.version)
            }
          }
          is Ping.Offline -> Tag("Not reachable", color = AdColors.errorText)
          else -> Text("Checking status…", style = AdType.secondary)
        }
      }
      // Favourites are keyed by address, so entries sharing an address share one star; the whole
      // set is saved to the favourites file.
      AdIconButton(
        icon = if (favorite) AdIcons.starFilled else AdIcons.star,
        contentDescription = if (favorite) "Unfavourite" else "Favourite",
        tint = if (favorite) AdColors.copper else AdColors.textMuted,
        onClick = toggleFavorite(favorite, server, favoritesState),
      )
      // Setting the pair of this row's index and entry marks which server is being edited.
      AdIconButton(AdIcons.edit, "Edit ${server.name}", onClick = { editingState.value = index to server })
      // The click handler comes from removeServer, which receives the list, this row's index and
      // entry, and the message and reload states.
      AdIconButton(
        AdIcons.trash,
        "Remove ${server.name}",
        onClick = removeServer(list, index, server, messageState, reloadState),
      )
      Spacer(Modifier.width(Space.s))
      // Join hands the server's address to app.play.play and stays disabled while app.play.isBusy
      // is true, so this row cannot start another launch during that time.
      AdButton(
        "Join",
        onClick = { app.play.play(joinServer = server.address) },
        style = ButtonStyle.PRIMARY,
        icon = AdIcons.playFilled,
        enabled = !app.play.isBusy,
        compact = true
      )
    }
  }
}

/** One row of the server list: icon, name, status, star, edit, remove and Join. */
@Composable
internal fun ColumnScope.serverRow(
  favorite: Boolean,
  server: ServerEntry,
  app: AppController,
  icon: ImageBitmap?,
  ping: Ping,
  favorites: androidx.compose.runtime.MutableState<Set<String>>,
  index: Int,
  editing: androidx.compose.runtime.MutableState<Pair<Int?, ServerEntry>?>,
  list: ServerList,
  message: androidx.compose.runtime.MutableState<Pair<String, Boolean>?>,
  reload: androidx.compose.runtime.MutableState<Int>,
) = with(ServerRowContent(favorite, server, app, icon, ping, favorites, index, editing, list, message, reload)) { invoke() }
