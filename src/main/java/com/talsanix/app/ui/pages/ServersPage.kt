package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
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
internal const val MAX_LEN = 120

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
    // The rows get these states themselves (star, edit, remove), so each is kept as a state object too.
    val reloadState = remember { mutableStateOf(0) }
    var reload by reloadState
    val editingState = remember { mutableStateOf<Pair<Int?, ServerEntry>?>(null) } // index null = add new
    var editing by editingState
    val favoritesState = remember { mutableStateOf(readFavorites()) }
    val favorites by favoritesState
    val messageState = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var message by messageState

    // Re-read whenever the game dir, an edit or the task revision changes.
    val serversState = produceState<List<ServerEntry>?>(null, profile.gameDir, reload, app.tasks.revision) {
        loadServers(list)
    }
    val servers by serversState

    // Live status per address. Re-runs whenever the list or the refresh tick changes and writes into the
    // state map the rows read.
    val pings = remember(profile.gameDir) { mutableStateMapOf<String, Ping>() }
    // Bumping this restarts the effect even when the server list is unchanged, which is how "Ping
    // all" re-pings.
    var pingRound by remember { mutableStateOf(0) }
    LaunchedEffect(servers, pingRound) {
        // Results are keyed by address, so duplicate addresses share one slot.
        refreshPings(serversState, pings)
    }

    Column(
        Modifier.fillMaxSize().padding(horizontal = Space.page, vertical = Space.xl),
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
                Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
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
            Spacer(Modifier.size(Space.m))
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
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(Space.s),
                    content = serverListContent(ordered, pings, favoritesState, app, editingState, list, messageState, reloadState),
                )
            }
        }
        Spacer(Modifier.size(Space.s))
        Text(
            "Join launches ${profile.version.label} and connects straight to the server." +
                if (app.accounts.activeAccount?.isMicrosoft == true) ""
                else " Offline accounts can only join offline-mode servers" +
                    (if (app.microsoft.configured) "; sign in with Microsoft for the rest." else "."),
            style = AdType.secondary,
        )
    }
}
