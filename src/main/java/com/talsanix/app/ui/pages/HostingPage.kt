/*
 * Runs the hosting screen. A polling loop keeps the HostingController current. The left column
 * lists sessions and the playit.gg link. The right column shows the setup form for a world waiting
 * to be hosted, the selected session, or an empty state. SetupPanel validates its form and hands
 * it to SetupHostAction. SessionView drives start, stop, commit and console commands, and
 * NetworkPanel and PlayersPanel read network status and the server's player lists. Blocking calls
 * run on the IO dispatcher and return as Compose state. A progress modal covers the page whenever
 * the controller reports progress.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talsanix.app.state.AppController
import com.talsanix.app.state.HostProgress
import com.talsanix.app.state.HostingController
import com.talsanix.app.state.Page
import com.talsanix.app.state.StepState
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.AdProgress
import com.talsanix.app.ui.components.AdTextField
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.app.ui.components.ChoiceRow
import com.talsanix.app.ui.components.EmptyState
import com.talsanix.app.ui.components.ListRow
import com.talsanix.app.ui.components.Modal
import com.talsanix.app.ui.components.PageHeader
import com.talsanix.app.ui.components.Panel
import com.talsanix.app.ui.components.Tag
import com.talsanix.core.hosting.HostSession
import com.talsanix.core.hosting.HostState
import com.talsanix.core.hosting.PlayerAction
import com.talsanix.core.hosting.net.Playit
import com.talsanix.core.hosting.net.Reachability
import com.talsanix.core.model.Loader
import com.talsanix.core.worlds.WorldInfo
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** How often the page asks the selected session's manager for news. */
private const val POLL_MS = 1_500L
/**
 * This port is used when a session has none of its own, and it is the setup form's starting value.
 */
private const val DEFAULT_PORT = 25565

@Composable
fun HostingPage(app: AppController) {
    val hosting = app.hosting
    // The timer: the selected session's status and console, else just the session list.
    LaunchedEffect(hosting) {
        // The loop ends only when the effect is cancelled: when the page leaves composition, or
        // when the controller instance changes, because the effect is keyed on it.
        while (true) {
            withContext(Dispatchers.IO) {
                // runCatching swallows a failed poll or refresh, so one error does not end the
                // loop; the next attempt comes after the delay.
                runCatching { if (hosting.selectedId != null) hosting.poll() else hosting.refresh() }
            }
            // The full wait follows each call, so a page left open for a minute makes at most 40
            // calls (60000 / 1500).
            delay(POLL_MS)
        }
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(horizontal = Space.page, vertical = Space.xl)) {
            PageHeader(Page.HOSTING.title, "Friends play on a copy of your world; yours stays as it is until you write the progress back.")
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(Space.l)) {
                // The side column has a fixed 300dp width, and each column scrolls on its own.
                Column(
                    Modifier.width(300.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(Space.l),
                ) {
                    SessionsPanel(app)
                    PlayitPanel(hosting)
                }
                // weight(1f) gives this column all the width left after the 300dp column and the
                // spacing.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(Space.l),
                ) {
                    val pending = hosting.pendingWorld
                    // A selected id that no longer matches a session gives null here and falls
                    // through to the empty state.
                    val selected = hosting.selectedId?.let(hosting::session)
                    // A pending world wins over a selected session, so asking to host from the
                    // Worlds page shows the form even while a session is selected.
                    when {
                        pending != null -> SetupPanel(app, pending)
                        selected != null -> SessionView(hosting, selected)
                        else -> EmptyState(
                            AdIcons.globe,
                            "Host a world for friends",
                            "Open Worlds and choose Host on a world, or pick a session on the left.",
                        ) { AdButton("Go to Worlds", { app.navigate(Page.WORLDS) }, icon = AdIcons.worlds) }
                    }
                }
            }
        }
        // The dialog is placed last in the Box so it draws above the page content. It shows
        // whenever the controller holds progress, including finished and failed runs, which get a
        // Close button.
        hosting.progress?.let { ProgressDialog(hosting, it) }
    }
}

@Composable
private fun SessionsPanel(app: AppController) {
    val hosting = app.hosting
    Panel(title = "Sessions") {
        // Both the note and the loop below always run; for an empty list, the loop draws nothing.
        if (hosting.sessions.isEmpty()) Text("No hosted worlds yet.", style = AdType.secondary)
        hosting.sessions.forEach { session ->
            ListRow(session.id == hosting.selectedId, SelectSessionAction(hosting, session)) {
                Column(Modifier.weight(1f)) {
                    Text(session.worldName, style = AdType.bodyStrong)
                    // For example, a running session on port 25570 reads "Running · port 25570".
                    // Without a port, the suffix is dropped.
                    Text(
                        stateLabel(session.state) + (session.port?.let { " · port $it" } ?: ""),
                        style = AdType.caption,
                    )
                }
            }
        }
    }
}

/**
 * The when is exhaustive over HostState with no else, so a new state will not compile until it
 * gets a label.
 */
private fun stateLabel(state: HostState): String = when (state) {
    HostState.NEW -> "Not started"
    HostState.RUNNING -> "Running"
    HostState.STOPPED_CLEAN -> "Stopped"
    HostState.CRASHED -> "Stopped unexpectedly"
    HostState.COMMITTED -> "Written back"
    HostState.CLOSED -> "Closed"
}

/** Link, cancel and unlink playit.gg, which gives friends anywhere an address without router settings. */
@Composable
private fun PlayitPanel(hosting: HostingController) {
    val link = hosting.playitLink
    // linking is copied into a local val so the null checks below can smart-cast it.
    val linking = link.linking
    Panel(title = "playit.gg") {
        // Linked wins over any attempt. An attempt still in progress shows its message with reopen
        // and cancel buttons. A failed attempt, or none at all, falls through to the link offer.
        when {
            link.linked -> {
                Text("Linked. Worlds hosted with playit.gg get an address friends anywhere can use.", style = AdType.secondary)
                AdButton("Unlink", link::unlink, style = ButtonStyle.GHOST, compact = true)
            }
            linking != null && !linking.failed -> {
                Text(linking.message, style = AdType.secondary)
                Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
                    AdButton("Open the page again", { browse(linking.url) }, icon = AdIcons.external, compact = true)
                    AdButton("Cancel", link::cancel, style = ButtonStyle.GHOST, compact = true)
                }
            }
            else -> {
                // A failed attempt shows its message as an error above the offer, and the button
                // then reads Try again.
                linking?.let { InlineNotice(it.message, error = true) }
                Text("A free playit.gg account lets friends outside your network join, with no router settings.", style = AdType.secondary)
                // The button stays disabled while the playit agent is unavailable, the same
                // condition that hides the playit.gg choice in the setup form.
                AdButton(
                    if (linking != null) "Try again" else "Link playit.gg",
                    { link.link(::browse) },
                    icon = AdIcons.link,
                    compact = true,
                    enabled = Playit.agentAvailable(),
                )
            }
        }
    }
}

/** The setup form for [world], the world the Worlds page asked to host. */
@Composable
private fun SetupPanel(app: AppController, world: Path) {
    val hosting = app.hosting
    val profile = app.settings.profile
    // The world info is read once per world path. The title shows the folder name until the info
    // arrives, or for good if it stays null.
    val info by produceState<WorldInfo?>(null, world) { value = readWorldInfo(world) }
    // All form state is keyed on the world path, so switching to another pending world resets
    // every field to its default.
    val portState = remember(world) { mutableStateOf(DEFAULT_PORT.toString()) }
    val playersState = remember(world) { mutableStateOf("10") }
    val onlineState = remember(world) { mutableStateOf(true) }
    val whitelistState = remember(world) { mutableStateOf(false) }
    val offlineUnderstoodState = remember(world) { mutableStateOf(false) }
    // first() requires the memory option list to be non-empty.
    val memoryState = remember(world) { mutableStateOf(app.settings.memoryOptions.first().megabytes) }
    // playit.gg is the default only when its agent is available; otherwise the form starts on the
    // router option.
    val reachState = remember(world) { mutableStateOf(if (Playit.agentAvailable()) Reach.PLAYIT else Reach.ROUTER) }
    val eulaState = remember(world) { mutableStateOf(false) }
    val versionUnderstoodState = remember(world) { mutableStateOf(false) }

    // Text that is not a number in range becomes null. "0", "70000" and "abc" all give null, which
    // shows the field error and blocks Host.
    val port = portState.value.toIntOrNull()?.takeIf { it in 1..65535 }
    // A blank field or "0" gives null, while "10" gives 10.
    val players = playersState.value.toIntOrNull()?.takeIf { it >= 1 }
    val online = onlineState.value
    val reach = reachState.value
    // Only vanilla and Fabric profiles can host. A missing profile also counts as unsupported.
    val supported = profile != null && profile.version.loader in listOf(Loader.VANILLA, Loader.FABRIC)
    val worldVersion = info?.version
    // This is true only when both versions are known and differ, so no warning shows while the
    // world info is still loading.
    val otherVersion = profile != null && worldVersion != null && worldVersion != profile.version.minecraft
    // Progress that is neither finished nor failed counts as running and blocks a second Host. No
    // progress at all counts as not running.
    val running = hosting.progress?.let { !it.finished && !it.failed } == true
    // Every condition must hold. For example, offline mode needs its own acknowledgement, a world
    // from another version needs the second box, and choosing playit.gg needs a linked account.
    val valid = profile != null && supported && port != null && players != null && eulaState.value &&
        (online || offlineUnderstoodState.value) && (!otherVersion || versionUnderstoodState.value) &&
        (reach != Reach.PLAYIT || hosting.playitLink.linked) && !running

    Panel(title = "Host ${info?.name ?: world.fileName}") {
        Text("The world is backed up and checked first; the server then runs on a copy.", style = AdType.secondary)
        // Exactly one line shows here: the missing-profile error, the unsupported-loader error, or
        // the server the profile will run.
        if (profile == null) InlineNotice("Choose a profile on the Play page first.", error = true)
        else if (!supported) InlineNotice("Hosting works with vanilla and Fabric profiles, not ${profile.version.loader.label}.", error = true)
        else Text("Server: Minecraft ${profile.version.minecraft} (${profile.version.loader.label}), from the profile ${profile.name}", style = AdType.body)
        if (otherVersion) {
            InlineNotice("This world was last played on $worldVersion; the server runs ${profile.version.minecraft}. Another version can change the world for good.", error = true)
            HostCheck("I understand", versionUnderstoodState.value, VersionUnderstoodSetter(versionUnderstoodState))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(Space.m)) {
            // port is recomputed from the field text on each recomposition, so the hint appears as
            // soon as the text leaves 1 to 65535.
            AdTextField(portState.value, SetupPortFilter(portState), "Port", Modifier.width(140.dp),
                error = if (port == null) "1 to 65535" else null)
            AdTextField(playersState.value, SetupMaxPlayersFilter(playersState), "Max players", Modifier.width(140.dp),
                error = if (players == null) "At least 1" else null)
        }
        HostCheck("Online mode: players need a bought Minecraft account", online, SetupOnlineSetter(onlineState))
        // In offline mode the box shows as checked and is disabled, so the whitelist cannot be
        // turned off. The stored whitelist value is left as it was.
        HostCheck("Whitelist: only players you add can join", whitelistState.value || !online, SetupWhitelistSetter(whitelistState), enabled = online)
        if (!online) {
            InlineNotice("Offline mode checks no accounts: anyone can use any name. The whitelist stays on, so add your friends' names once the server runs.")
            HostCheck("I understand", offlineUnderstoodState.value, SetupOfflineUnderstoodSetter(offlineUnderstoodState))
        }
        Text("Memory", style = AdType.label)
        // Each option pairs a size in megabytes with its formatted label, and the selection is
        // compared by megabytes.
        ChoiceRow(app.settings.memoryOptions.map { it.megabytes to formatMemory(it.megabytes) }, memoryState.value, SetupMemorySetter(memoryState))
        Text("Who can join", style = AdType.label)
        // The playit.gg choice is dropped from the list when its agent is missing.
        ChoiceRow(
            Reach.entries.filter { it != Reach.PLAYIT || Playit.agentAvailable() }.map {
                it to when (it) { Reach.PLAYIT -> "playit.gg"; Reach.ROUTER -> "My router"; Reach.WIFI -> "Only my Wi-Fi" }
            },
            reach, SetupReachSetter(reachState),
        )
        Text(
            when (reach) {
                // The hint for playit.gg depends on whether the link exists, matching the validity
                // rule that blocks Host until it does.
                Reach.PLAYIT -> if (hosting.playitLink.linked) "Friends anywhere join through your playit.gg tunnel."
                    else "Link playit.gg first (on the left)."
                Reach.ROUTER -> "Fireout asks your router to open the port; friends join at your internet address."
                Reach.WIFI -> "Only people on your network can join."
            },
            style = AdType.secondary,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            HostCheck("I accept the Minecraft EULA", eulaState.value, SetupEulaSetter(eulaState))
            AdButton("Read it", OpenEulaAction(this), style = ButtonStyle.GHOST, icon = AdIcons.external, compact = true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            AdButton(
                "Host",
                {
                    // SetupHostAction is built at click time from the current values and invoked
                    // at once. The button is enabled only when valid, which needs a profile and
                    // parsed port and player values. The router flag is true only for the router
                    // choice.
                    if (profile != null) SetupHostAction(
                        port, players, hosting, world, profile, reach == Reach.ROUTER,
                        onlineState, whitelistState, memoryState, eulaState, reachState,
                    )()
                },
                style = ButtonStyle.PRIMARY, icon = AdIcons.globe, enabled = valid,
            )
            // Cancel only clears the pending world, which switches the right column back to the
            // selected session or the empty state.
            AdButton("Cancel", { hosting.pendingWorld = null }, style = ButtonStyle.GHOST)
        }
    }
}

/**
 * Unlike CheckOption, only the checkbox is clickable here, and it can be disabled.
 */
@Composable
private fun HostCheck(label: String, checked: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean = true) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked, onChange, enabled = enabled,
            colors = CheckboxDefaults.colors(checkedColor = AdColors.accent, uncheckedColor = AdColors.textMuted),
        )
        Text(label, style = AdType.body)
    }
}

@Composable
private fun ProgressDialog(hosting: HostingController, progress: HostProgress) {
    // One action object is passed both to the modal and to the Close button.
    val dismiss = ProgressDismissAction(hosting)
    Modal(dismiss) {
        Text(progress.title, style = AdType.section)
        // A finished run shows a full bar regardless of the overall fraction.
        AdProgress(if (progress.finished) 1f else progress.overall)
        progress.steps.forEach { step ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                val (text, color) = when (step.state) {
                    StepState.WAITING -> "Waiting" to AdColors.textMuted
                    // An active step with a fraction shows a percentage; 0.375 gives 37% because
                    // toInt truncates. Without a fraction, the step just reads Working.
                    StepState.ACTIVE -> (step.fraction?.let { "${(it * 100).toInt()}%" } ?: "Working") to AdColors.accent
                    StepState.DONE -> "Done" to AdColors.success
                    StepState.WARNING -> "Check" to AdColors.copper
                    StepState.FAILED -> "Failed" to AdColors.errorText
                }
                // The fixed 72dp tag width keeps the step names aligned in one column.
                Tag(text, Modifier.width(72.dp), color = color)
                Column(Modifier.weight(1f)) {
                    Text(step.key.label, style = AdType.body)
                    step.detail?.let { Text(it, style = AdType.caption) }
                }
            }
        }
        progress.error?.let { InlineNotice(it, error = true) }
        // Close appears only once the run has ended, whether it finished or failed.
        if (progress.finished || progress.failed) AdButton("Close", dismiss, style = ButtonStyle.PRIMARY)
    }
}

/** The selected session: status, controls, console, mods, players and the network card. */
@Composable
private fun SessionView(hosting: HostingController, session: HostSession) {
    val status = hosting.status
    // live means the controller has a status for this server, whether starting or ready. idle
    // means no controller operation is underway, and idle gates most buttons.
    val live = status != null
    val idle = hosting.busy == null
    val lastRun = hosting.lastRun
    val scope = rememberCoroutineScope()
    // This starts as true so the EULA warning does not flash before the IO read finishes. It is
    // read again when the session or liveness changes.
    val eula by produceState(true, session.id, live) { value = withContext(Dispatchers.IO) { hosting.eulaAccepted(session.id) } }

    Panel(title = session.worldName, actions = { Tag(stateLabel(session.state)) }) {
        Text(
            when {
                status?.ready == true -> "Running on port ${session.port ?: DEFAULT_PORT}"
                status != null -> "Starting" + (status.startupPercent?.let { " · preparing the world $it%" } ?: "…")
                // A busy port is reported before the general unclean-stop message, so that cause
                // is named.
                lastRun?.portInUse == true -> "Stopped: another program uses port ${session.port}."
                lastRun != null && !lastRun.clean -> "Stopped unexpectedly" +
                    (if (lastRun.culprits.isNotEmpty()) ": ${lastRun.culprits.joinToString()} crashed it." else ".")
                else -> "Not running"
            },
            style = AdType.body,
        )
        hosting.busy?.let { Text(it, style = AdType.secondary) }
        if (!live && !eula) InlineNotice("This server's EULA isn't accepted, so it won't start. Host the world again to accept it.", error = true)
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            if (live) {
                AdButton("Stop", { hosting.stop(session.id) }, enabled = idle, compact = true)
                // Force stop stays enabled even while another operation is busy, unlike Stop.
                AdButton("Force stop", { hosting.forceStop(session.id) }, style = ButtonStyle.DANGER, compact = true)
            } else {
                AdButton("Start", { hosting.start(session.id) }, style = ButtonStyle.PRIMARY, icon = AdIcons.play, enabled = idle, compact = true)
                // After a crash that named culprits, a second start button retries with that set
                // excluded, and its label lists the culprits.
                lastRun?.culprits?.takeIf { it.isNotEmpty() }?.let { culprits ->
                    AdButton("Start without ${culprits.joinToString()}", { hosting.start(session.id, culprits.toSet()) }, enabled = idle, compact = true)
                }
            }
        }
        if (!live) Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            // Commit also requires canCommit; the caption below covers the case where it is
            // refused.
            AdButton("Commit to my world", { hosting.commit(session.id) }, enabled = idle && hosting.canCommit(session), compact = true)
            AdButton("Save as new world", { hosting.saveAsNewWorld(session.id) }, enabled = idle, compact = true)
            AdButton("Close session", { hosting.discard(session.id) }, style = ButtonStyle.GHOST, enabled = idle, compact = true)
        }
        // The caption is hidden once the session is committed.
        if (!live && !hosting.canCommit(session) && session.state != HostState.COMMITTED)
            Text("Commit needs a clean stop, so a crashed run never overwrites your world.", style = AdType.caption)
    }

    NetworkPanel(hosting, session, live)

    Panel(title = "Console") {
        val list = rememberLazyListState()
        // The effect is keyed on the console size, so each new line scrolls the list to the
        // bottom. An empty console is skipped because it would ask for index -1.
        LaunchedEffect(hosting.console.size) { if (hosting.console.isNotEmpty()) list.scrollToItem(hosting.console.size - 1) }
        LazyColumn(Modifier.fillMaxWidth().height(240.dp), state = list) {
            // Lines are keyed by their own index field, so items keep their identity as new lines
            // arrive.
            items(hosting.console, key = { it.index }) { Text(it.text, style = AdType.mono) }
        }
        // The command text and the last answer are keyed on the session, so switching sessions
        // clears both.
        var command by remember(session.id) { mutableStateOf("") }
        var answer by remember(session.id) { mutableStateOf<String?>(null) }
        // send trims the command and does nothing when it is blank. The call runs on IO. A null
        // answer counts as success and clears the field; any other answer is kept and shown as an
        // error below.
        val send = {
            val text = command.trim()
            if (text.isNotEmpty()) scope.launch {
                answer = withContext(Dispatchers.IO) { hosting.command(session.id, text) }
                if (answer == null) command = ""
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            AdTextField(command, { command = it }, modifier = Modifier.weight(1f), placeholder = "A server command, e.g. list", onSubmit = { send() })
            AdButton("Send", { send() }, enabled = live && command.isNotBlank(), compact = true)
        }
        answer?.let { InlineNotice(it, error = true) }
    }

    if (hosting.mods.isNotEmpty()) Panel(title = "Mods") {
        hosting.mods.forEach { mod ->
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                Text(mod.name, style = AdType.body, modifier = Modifier.weight(1f))
                // Mods on the server say so. Other mods show their reason for staying local, or a
                // default line when there is none.
                Text(if (mod.onServer) "On the server" else mod.reason ?: "Stays on your PC", style = AdType.caption)
            }
        }
    }

    PlayersPanel(hosting, session, live)
}

@Composable
private fun PlayersPanel(hosting: HostingController, session: HostSession, live: Boolean) {
    val nameState = remember(session.id) { mutableStateOf("") }
    val messageState = remember(session.id) { mutableStateOf<String?>(null) }
    // changes is a counter bumped after each action, so the lists reload even when the console did
    // not grow.
    var changes by remember(session.id) { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // Commands change the lists through the server, so the console growing is a reason to read them again.
    val lists by produceState(Triple(emptyList<String>(), emptyList<String>(), emptyList<String>()), session.id, changes, hosting.console.size) {
        // A failed read keeps the previous lists instead of blanking them. The initial value is
        // three empty lists: whitelist, operators and banned.
        value = withContext(Dispatchers.IO) { runCatching { playersPanelLists(hosting.serverDir(session.id)) }.getOrDefault(value) }
    }
    Panel(title = "Players") {
        // An empty list reads as none, for example "Banned: none".
        listOf("Whitelist" to lists.first, "Operators" to lists.second, "Banned" to lists.third).forEach { (title, names) ->
            Text("$title: " + names.ifEmpty { listOf("none") }.joinToString(), style = AdType.body)
        }
        AdTextField(nameState.value, PlayersPanelNameSetter(nameState), "Player name", Modifier.width(240.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            listOf(
                PlayerAction.WHITELIST_ADD to "Add to whitelist", PlayerAction.WHITELIST_REMOVE to "Remove from whitelist",
                PlayerAction.OP to "Op", PlayerAction.DEOP to "Deop", PlayerAction.KICK to "Kick",
            ).forEach { (action, label) ->
                // Only whitelist changes work on a stopped server; the rest are commands to a running one.
                val offlineOk = action == PlayerAction.WHITELIST_ADD || action == PlayerAction.WHITELIST_REMOVE
                AdButton(
                    label,
                    {
                        val act = PlayersPanelPlayerAction(hosting, session, action, nameState, messageState)
                        // The action runs on IO, and changes is bumped afterwards in the
                        // composition scope, which reloads the lists.
                        scope.launch { withContext(Dispatchers.IO) { act() }; changes++ }
                    },
                    enabled = nameState.value.isNotBlank() && (live || offlineOk),
                    compact = true,
                )
            }
        }
        messageState.value?.let { InlineNotice(it, error = true) }
    }
}

@Composable
private fun NetworkPanel(hosting: HostingController, session: HostSession, live: Boolean) {
    val status = hosting.status
    // A session without its own port is shown with the default port.
    val port = session.port ?: DEFAULT_PORT
    val scope = rememberCoroutineScope()
    var remapError by remember(session.id) { mutableStateOf<String?>(null) }
    // Whether the session uses playit.gg is read once per session on IO. It is false until known,
    // so the playit.gg section appears only after the read.
    val playit by produceState(false, session.id) { value = withContext(Dispatchers.IO) { hosting.usesPlayit(session.id) } }
    Panel(title = "Let friends join") {
        Text("Same Wi-Fi: " + (hosting.lanAddress?.let { "$it:$port" } ?: "no network address found"), style = AdType.body)
        val mapping = status?.mapping
        // A mapping still in progress takes precedence. Otherwise any mapping result is shown,
        // where a null method means the router did not open the port.
        if (status?.mappingInProgress == true) Text("Router: asking it to open port $port…", style = AdType.body)
        else if (mapping != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                Text(
                    if (mapping.method != null) "Router: port $port opened with ${mapping.method}" +
                        (mapping.externalIp?.let { " · internet address $it:$port" } ?: "")
                    else "Router: it didn't open port $port.",
                    style = AdType.body, modifier = Modifier.weight(1f),
                )
                // Retry appears only after a failed mapping and is enabled only while the server
                // is live. Its return value, null or a message, replaces the earlier error.
                if (mapping.method == null) AdButton("Retry", {
                    scope.launch { remapError = withContext(Dispatchers.IO) { hosting.retryPort(session.id) } }
                }, enabled = live, compact = true)
            }
            remapError?.let { InlineNotice(it, error = true) }
        }
        if (playit) {
            val tunnel = hosting.playitTunnel
            // An address wins over a problem. With neither, the tunnel's address is shown as still
            // pending.
            when {
                tunnel?.address != null -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                    Text("playit.gg: friends anywhere join at ${tunnel.address}", style = AdType.body, modifier = Modifier.weight(1f))
                    AdButton("Copy", { copyToClipboard(tunnel.address) }, icon = AdIcons.copy, compact = true)
                }
                tunnel?.problem != null -> InlineNotice("playit.gg: ${tunnel.problem}", error = true)
                else -> Text("playit.gg: waiting for the tunnel's address…", style = AdType.body)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            AdButton("Can friends reach me?", { hosting.checkInternet(session.id) }, icon = AdIcons.globe, enabled = live, compact = true)
            // NOT_CHECKED shows a tag only when the check left an error detail; otherwise nothing
            // appears next to the button.
            when (hosting.reachability) {
                Reachability.REACHABLE -> Tag("Reachable", color = AdColors.success)
                Reachability.UNREACHABLE -> Tag("Not reachable", color = AdColors.errorText)
                Reachability.NOT_CHECKED -> hosting.reachDetail?.error?.let { Tag("Not checked: $it", color = AdColors.copper) }
            }
        }
        // The verdict block appears only once the controller holds one. The address line is shown
        // only when the verdict carries an address.
        hosting.network?.let { verdict ->
            Text(verdict.title, style = AdType.bodyStrong)
            Text(verdict.detail, style = AdType.secondary)
            verdict.address?.let { Text("Address for friends: $it", style = AdType.body) }
        }
    }
}
