package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talsanix.app.AppPaths
import com.talsanix.app.state.AppController
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AccentButton
import com.talsanix.app.ui.components.EmptyState
import com.talsanix.app.ui.components.GhostButton
import com.talsanix.app.ui.components.PageHeader
import com.talsanix.app.ui.components.Panel
import com.talsanix.app.ui.components.AdTextField
import com.talsanix.core.servers.ServerEntry
import com.talsanix.core.servers.ServerList
import com.talsanix.core.servers.ServerPinger
import java.nio.file.Files
import java.nio.file.Path

/**
 * Multiplayer server list for the active profile: name, address, live ping latency, favorite, edit,
 * remove, and Join One Click. Backed by the profile's `servers.dat`, so what you edit here is what
 * Minecraft shows.
 *
 * Favorites are launcher-side: they pin a server to the top of the list and are kept in
 * [AppPaths.favoriteServersFile], one address per line.
 */
internal val favoritesFile: Path = AppPaths.favoriteServersFile

private const val ICON = 96
private const val MAX_LEN = 120

/**
 * A missing or unreadable file yields no favorites. Blank lines are dropped and repeated addresses
 * collapse into one.
 */
private fun readFavorites(): Set<String> = try {
    Files.readAllLines(favoritesFile).filter { it.isNotBlank() }.toSet()
} catch (_: Throwable) {
    emptySet()
}

@Composable
fun ServersPage(app: AppController) {
    // With no active profile the page renders nothing.
    val profile = app.settings.profile ?: return

    // The multiplayer server list — the profile's servers.dat, the file Minecraft shows in this
    // gameDir. `reload` re-reads it after an edit.
    val list = remember(profile.gameDir) { ServerList(Path.of(profile.gameDir).resolve("servers.dat")) }
    // Bumped after each successful write; as a produceState key it forces servers.dat to be read
    // again.
    var reload by remember { mutableStateOf(0) }
    var editing by remember { mutableStateOf<Pair<Int?, ServerEntry>?>(null) } // index null = add new
    var favorites by remember { mutableStateOf(readFavorites()) }
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    // Re-read whenever the game dir, an edit or the task revision changes.
    val servers by produceState<List<ServerEntry>?>(null, profile.gameDir, reload, app.tasks.revision) {
        value = list.load()
    }

    // Live ping per address. Re-runs whenever the list or the refresh tick changes and writes into the
    // state map the rows read.
    val pings = remember(profile.gameDir) { mutableStateMapOf<String, Int?>() }
    // Bumping this restarts the effect even when the server list is unchanged, which is how "Ping
    // all" re-pings.
    var pingRound by remember { mutableStateOf(0) }
    LaunchedEffect(servers, pingRound) {
        // Results are keyed by address, so duplicate addresses share one slot and the last ping
        // written wins.
        servers?.forEach { entry -> pings[entry.address] = ServerPinger.pingMillis(entry.address) }
    }

    Column(
        Modifier.fillMaxSize().padding(horizontal = Space.Page, vertical = Space.Xl),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        PageHeader("Servers", "${profile.name} · the multiplayer list Minecraft shows in this profile") {
            GhostButton("Ping all", onClick = { pingRound++ })
            GhostButton("Add server", onClick = { editing = null to ServerEntry("", "") })
        }

        message?.let { (msg, error) ->
            InlineNotice(msg, error)
        }

        // The fields are keyed on the edited entry, so opening a different server or "Add" resets
        // them instead of keeping the previous text.
        editing?.let { (index, current) ->
            var name by remember(index, current) { mutableStateOf(current.name) }
            var address by remember(index, current) { mutableStateOf(current.address) }
            Panel(title = if (index == null) "Add server" else "Edit ${current.name}") {
                val nameOk = name.isNotBlank() && name.length <= MAX_LEN
                // host[:port] — no whitespace
                val addressOk = address.isNotBlank() && address.length <= MAX_LEN &&
                        address.none { it.isWhitespace() }
                AdTextField(name, { name = it }, "Name")
                AdTextField(address, { address = it }, "Address (host:port)")
                // Errors show only once a field has text, so a fresh empty form shows no warning
                // while Save stays disabled.
                if (name.isNotBlank() && !nameOk) InlineNotice("Name must be 1–$MAX_LEN characters.", true)
                else if (address.isNotBlank() && !addressOk) InlineNotice("Address must be host or host:port with no spaces.", true)
                Row(horizontalArrangement = Arrangement.spacedBy(Space.S)) {
                    // Reloads the file on save rather than using `servers`, so the index applies
                    // to what is on disk now. If that index is no longer in range, the entry is
                    // appended instead of overwriting another.
                    AccentButton("Save server", enabled = nameOk && addressOk, onClick = {
                        val entry = ServerEntry(name.trim(), address.trim())
                        val all = list.load().toMutableList()
                        if (index != null && index in all.indices) all[index] = entry
                        else all += entry
                        if (list.save(all)) { message = "Saved ${entry.name}." to false; editing = null; reload++ }
                        else message = "Couldn't write servers.dat." to true
                    })
                    GhostButton("Cancel", onClick = { editing = null })
                }
            }
            Spacer(Modifier.size(Space.M))
        }

        val entries = servers
        when {
            entries == null -> Text("Reading servers…", style = AdType.secondary)
            entries.isEmpty() -> EmptyState(
                AdIcons.servers, title = "No servers yet",
                detail = "Add a server here or in Minecraft's Multiplayer menu.",
                action = { GhostButton("Add server", onClick = { editing = null to ServerEntry("", "") }) },
            )
            else -> {
                // Favorites bubble to the top; stable by original index within each group.
                val ordered = entries.withIndex().sortedByDescending { it.value.address in favorites }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(Space.S)) {
                    // Keys pair the address with the file index, because servers.dat can list the
                    // same address twice and LazyColumn keys must be unique.
                    items(ordered, key = { it.value.address + ":" + it.index }) { indexed ->
                        val server = indexed.value
                        // Favorites are matched by address, so starring one row stars every entry
                        // with that address.
                        val isFavorite = server.address in favorites
                        Row(
                            Modifier.fillMaxWidth()
                                .padding(horizontal = Space.M, vertical = Space.S),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The file is written before `favorites` changes, so the star only
                            // flips once the new set is on disk. The file always holds the whole
                            // set, one address per line.
                            val toggleFavorite = {
                                val next = if (isFavorite) favorites - server.address else favorites + server.address
                                try {
                                    Files.createDirectories(favoritesFile.parent)
                                    Files.write(favoritesFile, next.joinToString("\n").toByteArray())
                                    favorites = next
                                } catch (_: Throwable) {
                                    // Surface the failure instead of toggling a star that the next reload
                                    // will silently drop.
                                    message = "Couldn't save favorites." to true
                                }
                                Unit
                            }
                            GhostButton(if (isFavorite) "★" else "☆", onClick = toggleFavorite)
                            Column(Modifier.weight(1f)) {
                            Text(server.name)
                            Text(server.address, style = AdType.secondary)
                            }
                            // live ping latency
                            if (pings.containsKey(server.address)) {
                                // A missing key means this address has not been pinged yet; a key
                                // holding null means the ping ran and got no answer.
                                val ms = pings[server.address]
                                Spacer(Modifier.width(Space.S))
                                when (ms) {
                                    null -> Text("Unreachable", style = AdType.secondary)
                                    else -> Text("$ms ms", style = AdType.secondary)
                                }
                            } else {
                                Spacer(Modifier.width(Space.S))
                                Text("…", style = AdType.secondary)
                            }
                            Spacer(Modifier.weight(1f))
                            // Plays the profile selected at click time and connects straight to the
                            // server on launch.
                            AccentButton("Join One Click", onClick = { app.play.play(joinServer = server.address) })
                            GhostButton("Edit", onClick = { editing = indexed.index to server })
                            // `ordered` is favorites-first, so after dropping the row by its file
                            // index the rest are re-sorted by index to write servers.dat back in
                            // its own order, not the on-screen order.
                            GhostButton("Remove", onClick = {
                                val next = ordered.filter { it.index != indexed.index }
                                    .sortedBy { it.index }
                                    .map { it.value }
                                if (list.save(next)) {
                                    // drop the deleted server's stale ping so it can't answer for a later
                                    // server saved at the same address
                                    pings.remove(server.address)
                                    // Only the successful-write path reloads; on failure the list
                                    // keeps showing the server that could not be removed.
                                    reload++
                                } else {
                                    message = "Couldn't write servers.dat." to true
                                }
                            })
                        }
                    }
                }
            }
        }
        Spacer(Modifier.size(Space.S))
        Text(
            "Join launches ${profile.version.label} and connects straight to the server." +
                if (app.accounts.activeAccount?.isMicrosoft == true) ""
                else " Offline accounts can only join offline-mode servers" +
                    (if (app.microsoft.configured) "; sign in with Microsoft for the rest." else "."),
            style = AdType.secondary,
        )
    }
}
