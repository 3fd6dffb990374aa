package com.talsanix.app.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsanix.app.AppPaths
import com.talsanix.app.AppServices
import com.talsanix.core.hosting.ClassifiedMod
import com.talsanix.core.hosting.CommitResult
import com.talsanix.core.hosting.HostPhase
import com.talsanix.core.hosting.HostSession
import com.talsanix.core.hosting.HostState
import com.talsanix.core.hosting.HostedWorlds
import com.talsanix.core.hosting.PlayerAction
import com.talsanix.core.hosting.PlayerAdmin
import com.talsanix.core.hosting.ServerFiles
import com.talsanix.core.hosting.ServerLoader
import com.talsanix.core.hosting.ServerMods
import com.talsanix.core.hosting.ServerSetup
import com.talsanix.core.hosting.manager.ConsoleLine
import com.talsanix.core.hosting.manager.LastRun
import com.talsanix.core.hosting.manager.ManagerClient
import com.talsanix.core.hosting.manager.ManagerConfig
import com.talsanix.core.hosting.manager.ManagerLauncher
import com.talsanix.core.hosting.manager.ManagerStatus
import com.talsanix.core.hosting.net.NetworkAdvice
import com.talsanix.core.hosting.net.NetworkDiagnosis
import com.talsanix.core.hosting.net.NetworkProbe
import com.talsanix.core.hosting.net.NetworkVerdict
import com.talsanix.core.hosting.net.Playit
import com.talsanix.core.hosting.net.PlayitTunnel
import com.talsanix.core.hosting.net.Reachability
import com.talsanix.core.hosting.net.ReachabilityResult
import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.model.Loader
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.concurrent.thread

/**
 * The "my own server" workflow. The server runs the hosted copy and never the
 * world you play on. The manager process keeps the server alive across Fireout
 * restarts.
 */
class HostingController(
    private val services: AppServices,
    private val tasks: Tasks,
    private val notifications: NotificationCenter,
) {
    private val hosting: HostedWorlds = services.hostedWorlds
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }

    var sessions by mutableStateOf<List<HostSession>>(emptyList()); private set
    var selectedId by mutableStateOf<String?>(null)
    var status by mutableStateOf<ManagerStatus?>(null); private set
    var console by mutableStateOf<List<ConsoleLine>>(emptyList()); private set
    var lastRun by mutableStateOf<LastRun?>(null); private set
    var mods by mutableStateOf<List<ClassifiedMod>>(emptyList()); private set
    var network by mutableStateOf<NetworkVerdict?>(null); private set

    /** Whether the open session is reachable from the internet, as last checked by [checkInternet]. */
    var reachability by mutableStateOf(Reachability.NOT_CHECKED); private set

    /** The full probe result behind [reachability], kept for the card to show. */
    var reachDetail by mutableStateOf<ReachabilityResult?>(null); private set

    val playitLink = PlayitLinkController(services.playit, notifications)
    var playitTunnel by mutableStateOf<PlayitTunnel?>(null); private set
    private var playitPolls = 0

    /** The last network diagnosis from [NetworkProbe]. */
    var diagnosis by mutableStateOf<NetworkDiagnosis?>(null); private set
    private var diagnosing = false
    val lanAddress by lazy { NetworkProbe.lanAddress() }

    /**
     * What the current or last host/start is doing, step by step — see
     * [HostProgress]. Kept separate from [busy], which greys out buttons while a
     * long operation runs.
     */
    var progress by mutableStateOf<HostProgress?>(null); private set

    /** A short phrase while something blocks a button. */
    var busy by mutableStateOf<String?>(null); private set

    var pendingWorld by mutableStateOf<Path?>(null)

    init {
        // recover gets a liveness check per session. Its notes become notices, and a failure is
        // only logged, so construction always completes.
        val notes = runCatching { hosting.recover { client(it).alive() } }
        notes.getOrNull()?.forEach { notifications.post(NoticeKind.INFO, "World hosting", it) }
        notes.exceptionOrNull()?.let { services.log.add("Hosting recovery failed: ${it.message}") }
        refresh()
    }

    fun refresh() {
        // A failing read shows no sessions rather than throwing into the UI.
        sessions = runCatching { hosting.sessions() }.getOrDefault(emptyList())
    }

    fun session(id: String): HostSession? = sessions.firstOrNull { it.id == id }
    fun serverDir(id: String): Path = hosting.serverDir(id)
    fun client(id: String): ManagerClient = ManagerClient(hosting.sessionDir(id))

    fun select(id: String?) {
        if (id != selectedId) {
            // Per-session state is cleared only when the selection changes. The mod list below is
            // recomputed on every call.
            console = emptyList(); status = null; lastRun = null; network = null
            reachability = Reachability.NOT_CHECKED; reachDetail = null
        }
        selectedId = id
        mods = if (id != null) {
            launchOf(id)?.let { l ->
                l.modsDir?.let { ServerMods.classify(Path.of(it), l.setup.minecraftVersion, l.excluded) }
            } ?: emptyList()
        } else emptyList()
    }

    /** Pull the manager's latest status and console lines for the selected session. */
    fun poll() {
        val id = selectedId ?: return
        val c = client(id)
        // Ask only for lines after the newest one held, so each poll fetches new output. With the
        // last held line at index 41 this asks from 42; with nothing held yet it asks from 0.
        val since = console.lastOrNull()?.index?.plus(1) ?: 0
        val answered = status != null
        val latest = c.console(since)
        status = latest
        if (latest != null) {
            // Cap the buffer at CONSOLE_KEEP lines. With 990 held and 30 arriving, the oldest 20
            // are dropped.
            console = (console + latest.lines).takeLast(CONSOLE_KEEP)
            // The first ready status is when the network is worth probing.
            if (latest.ready && diagnosis == null) diagnose()
        } else {
            // No status means the manager isn't answering, so read how the last run ended.
            lastRun = client(id).lastRun()
            // The lines printed after the last status (a crash, the stop) and, for a session opened
            // while stopped, its last output are read from the log once.
            if (answered || console.isEmpty()) console = (console + c.logged(since)).takeLast(CONSOLE_KEEP)
        }
        trackStartup(id, latest)
        // Refresh the tunnel's address now and then while the server runs.
        if (latest != null && usesPlayit(id)) {
            // The counter rises only on polls that got a status for a playit session. Checks run
            // on beats 0, 15, 30 and so on, so the first such poll checks at once.
            val beat = playitPolls++
            if (beat % PLAYIT_POLL_EVERY == 0) {
                // A failed status call keeps the last known tunnel instead of clearing it.
                playitTunnel = runCatching { services.playit.tunnelStatus() }.getOrElse { playitTunnel }
            }
        }
        refresh()
    }

    /** Tick the startup steps off as the manager reports them. */
    private fun trackStartup(id: String, status: ManagerStatus?) {
        val current = progress ?: return
        // Follow only an unfinished, unfailed run for this session whose manager step is done.
        // Before that, no status means "not started yet", not "died".
        val p = current.takeIf { tracking(it, id) } ?: return

        var next = trackStart(p, id, status)
        // The port step is only advanced on a live status, because the mapping comes from it.
        if (status != null && next.has(StepKey.PORT)) next = trackPort(next, status)

        // "Done" waits for the port step too, so the dialog doesn't finish before
        // friends' access is settled.
        val portSettled = if (next.has(StepKey.PORT)) {
            // A warning settles the port step too. A router refusal must not keep the dialog open
            // forever.
            next.state(StepKey.PORT) in listOf(StepState.DONE, StepState.WARNING)
        } else true
        if (next.state(StepKey.START) == StepState.DONE && portSettled) next = next.copy(finished = true)

        progress = next
    }

    /** Whether [progress] follows the startup of [id] and the manager is already up. */
    private fun tracking(progress: HostProgress, id: String): Boolean =
        progress.sessionId == id && !progress.finished && !progress.failed &&
            progress.state(StepKey.MANAGER) == StepState.DONE

    /** Follow "start the server": running counts; a process that died says why. */
    private fun trackStart(p: HostProgress, id: String, status: ManagerStatus?): HostProgress = when {
        status == null -> {
            val run = client(id).lastRun()
            val why = when {
                run?.culprits?.isNotEmpty() == true -> "The mod ${run.culprits.joinToString()} crashed it."
                run?.portInUse == true -> "Another program is already using port ${session(id)?.port}."
                else -> "See the details below."
            }
            p.update(StepKey.START, StepState.FAILED, "The server stopped while starting. $why")
                .copy(error = "The server didn't start")
        }
        status.ready -> p.update(StepKey.START, StepState.DONE, "Running")
        else -> {
            // Minecraft prints its own progress while it prepares chunks; showing
            // it beats a spinner on every world.
            val detail = status.startupPercent?.let { "Preparing the world: $it%" }
                ?: status.lastLine?.substringAfter("]: ")
                    ?.take(DETAIL_MAX)
            // Minecraft's percent becomes a 0..1 fraction, so 40 becomes 0.4. Without a percent
            // there is no fraction.
            p.update(StepKey.START, StepState.ACTIVE, detail, status.startupPercent?.div(PERCENT))
        }
    }

    /** Follow "set up friends' access": the mapper finishing is the only verdict. */
    private fun trackPort(p: HostProgress, status: ManagerStatus): HostProgress {
        val mapping = status.mapping
        return if (status.mappingInProgress || mapping == null) {
            p.update(StepKey.PORT, StepState.ACTIVE, "Asking your router")
        } else if (mapping.method != null) {
            p.update(StepKey.PORT, StepState.DONE, "Opened with ${mapping.method}")
        } else {
            // A warning, not a failure: the server runs; only friends elsewhere
            // need another way in.
            p.update(
                StepKey.PORT, StepState.WARNING,
                "Your router didn't allow it. See \"Let friends join\" below for what works.",
            )
        }
    }

    fun dismissProgress() {
        // A running host or start can't be dismissed, only a finished or failed one.
        if (progress?.finished == true || progress?.failed == true) progress = null
    }

    fun diagnose(force: Boolean = false) {
        // One probe at a time. Once a diagnosis exists, only force runs another.
        if (diagnosing || (diagnosis != null && !force)) return
        diagnosing = true
        thread(isDaemon = true, name = "network-diagnosis") {
            // diagnosing is reset even if the probe throws. diagnosis then stays null, so the next
            // ready status tries again.
            try { diagnosis = NetworkProbe.diagnose() } finally { diagnosing = false }
        }
    }

    /** Ask the running manager to map the port again; null on success, the error otherwise. */
    fun retryPort(id: String): String? =
        runCatching {
            val answer = client(id).remap()
            if (answer.ok) null else answer.error
        }.getOrElse { it.message }

    /** True when this session joins through the user's playit.gg account. */
    fun usesPlayit(id: String): Boolean = launchOf(id)?.usePlayit == true

    /**
     * Any loader other than vanilla or Fabric throws. A Fabric profile without a loader version
     * uses the catalog's latest.
     */
    fun setupFor(profile: LaunchProfile): ServerSetup =
        when (profile.version.loader) {
            Loader.VANILLA -> ServerSetup(profile.version.minecraft, ServerLoader.VANILLA)
            Loader.FABRIC -> ServerSetup(
                profile.version.minecraft, ServerLoader.FABRIC,
                profile.version.loaderVersion ?: services.catalog.latestFabricLoader(),
            )
            else -> error("Hosting works with vanilla and Fabric profiles. ${profile.version.loader.label} servers aren't supported yet.")
        }

    /** Host a world end to end, reporting each step — see [HostProgress]. */
    fun host(world: Path, profile: LaunchProfile, request: HostRequest) {
        // Resolved once, here, so the step list knows whether mods apply.
        val setup = runCatching { setupFor(profile) }
        val fabric = setup.getOrNull()?.loader == ServerLoader.FABRIC
        // Steps appear in StepKey declaration order, and optional ones are dropped when unused.
        val keys = StepKey.entries.filter {
            when (it) {
                StepKey.MODS -> fabric
                StepKey.PORT -> request.mapPort
                StepKey.PLAYIT -> request.usePlayit
                else -> true
            }
        }
        progress = HostProgress.of("Hosting ${world.fileName}", keys)
        // Clears the previous session's console and status. The new session has no id yet.
        select(null)
        tasks.run("Hosting ${world.fileName}") {
            tracked {
                // Rethrowing here means tracked marks the first waiting step as failed, because no
                // step is active yet.
                val serverSetup = setup.getOrThrow()
                val session = hosting.host(world, ::onPhase)
                // tracking only follows progress whose sessionId matches, so the id is attached as
                // soon as the session exists.
                progress = progress?.copy(sessionId = session.id)
                val dir = hosting.serverDir(session.id)
                ServerFiles.write(dir, request.options, request.eulaAccepted)
                val installed = services.serverInstaller().install(dir, serverSetup) { step(StepKey.SERVER, StepState.ACTIVE, "Downloading", it) }
                step(StepKey.SERVER, StepState.DONE, "Checked against Mojang's hash")

                val saved = HostLaunch(
                    setup = serverSetup,
                    modsDir = profile.modsDir.toString().takeIf { fabric },
                    memoryMb = request.memoryMb,
                    mapPort = request.mapPort,
                    usePlayit = request.usePlayit,
                )
                // Saved before the mods step and launch, because launch reads this file back
                // through launchOf and stops with "Missing setup" if it is absent.
                saveLaunch(session.id, saved)
                saved.modsDir?.let {
                    step(StepKey.MODS, StepState.ACTIVE, "Reading the profile's mods")
                    val onServer = ServerMods.classify(Path.of(it), saved.setup.minecraftVersion, saved.excluded)
                    ServerMods.sync(onServer, dir.resolve("mods"))
                    val copied = onServer.count { entry -> entry.onServer }
                    step(StepKey.MODS, StepState.DONE, "$copied on the server, ${onServer.size - copied} stay on your PC")
                }
                select(session.id)
                launch(session.id, installed.javaComponent, installed.launchJar)
                "Server starting"
            }
        }
    }

    fun start(id: String, leaveOut: Set<String> = emptySet()) {
        val known = launchOf(id)
        // A restart reuses the existing copy, so the backup and copy steps are never listed.
        val keys = listOf(
            StepKey.SERVER, StepKey.MODS, StepKey.JAVA, StepKey.PLAYIT, StepKey.MANAGER,
            StepKey.START, StepKey.PORT,
        ).filter {
            when (it) {
                StepKey.MODS -> known?.modsDir != null
                StepKey.PORT -> known?.mapPort == true
                StepKey.PLAYIT -> known?.usePlayit == true
                else -> true
            }
        }
        // Unlike host, the id is known up front, so startup tracking can begin right away.
        progress = HostProgress.of("Starting ${session(id)?.worldName ?: "server"}", keys).copy(sessionId = id)
        select(id)
        tasks.run("Starting server") { tracked { startTracked(id, leaveOut) } }
    }

    private fun startTracked(id: String, leaveOut: Set<String>): String {
        // Starting a second manager for a live session is refused.
        check(!client(id).alive()) { "This server is already running." }
        var launch = launchOf(id)
            ?: error("This session has no saved setup; host the world again.")
        // Each left-out mod is excluded with a fixed reason. For a name already excluded, the map
        // on the right replaces the old reason.
        launch = launch.copy(excluded = launch.excluded + leaveOut.associateWith { "It stopped the server from starting." })
        val dir = hosting.serverDir(id)
        step(StepKey.SERVER, StepState.ACTIVE, "Checking the server files", 0f)
        val installed = services.serverInstaller().install(dir, launch.setup) { step(StepKey.SERVER, StepState.ACTIVE, "Downloading", it) }
        step(StepKey.SERVER, StepState.DONE, "Checked against Mojang's hash")
        launch.modsDir?.let {
            step(StepKey.MODS, StepState.ACTIVE, "Reading the profile's mods")
            val onServer = ServerMods.classify(Path.of(it), launch.setup.minecraftVersion, launch.excluded)
            ServerMods.sync(onServer, dir.resolve("mods"))
            val copied = onServer.count { entry -> entry.onServer }
            step(StepKey.MODS, StepState.DONE, "$copied on the server, ${onServer.size - copied} stay on your PC")
        }
        // Reached only when install and mod sync didn't throw, so a failed start doesn't keep the
        // leaveOut choice.
        saveLaunch(id, launch)  // a leaveOut choice applies from the next start too
        select(id)
        launch(id, installed.javaComponent, installed.launchJar)
        return "Server starting"
    }

    /** Ask the server to save the world and stop. */
    fun stop(id: String) {
        busy = "Saving the world and stopping the server"
        tasks.run("Stopping server", { busy = null }) {
            val answer = client(id).stop()
            check(answer.ok) { answer.error ?: "The server didn't accept the stop" }
            "Stopping. The world is saved before the server closes."
        }
    }

    fun forceStop(id: String) {
        tasks.run("Force-stopping server") {
            client(id).kill()
            "Server force-stopped"
        }
    }

    /** Run a server command; null on success, the reason it didn't run otherwise. */
    fun command(id: String, text: String): String? =
        runCatching {
            val answer = client(id).command(text)
            if (answer.ok) null else answer.error
        }.getOrElse { it.message }

    /**
     * Op, deop, kick, whitelist. On an offline-mode server the whitelist file is
     * edited directly and then reloaded. Null on success, the reason otherwise.
     */
    fun player(id: String, action: PlayerAction, name: String): String? {
        val typed = name.trim()
        val dir = serverDir(id)
        // Only whitelist changes can use the file fallback. Op, deop and kick always go through a
        // command.
        val offlineFallback = when (action) {
            PlayerAction.WHITELIST_ADD, PlayerAction.WHITELIST_REMOVE -> PlayerAdmin.offlineMode(dir)
            else -> false
        }
        if (offlineFallback) {
            return runCatching {
                PlayerAdmin.setOfflineWhitelisted(dir, typed, action == PlayerAction.WHITELIST_ADD)
            }.fold(
                // A live server re-reads the file on it; a stopped one reads it at its next start.
                { if (client(id).alive()) command(id, "whitelist reload") else null },
                { it.message },
            )
        }
        return runCatching { PlayerAdmin.command(action, typed) }.fold(
            { command(id, it) },
            { it.message },
        )
    }

    /** Check whether a friend on another network could reach the server's port. */
    fun checkInternet(id: String) {
        // Falls back to 25565 when the session isn't in the current list.
        val port = session(id)?.port ?: 25565
        tasks.run("Checking if friends can reach your server") {
            val (verdict, detail) = services.reachability.check(port)
            reachability = verdict
            reachDetail = detail
            network = NetworkAdvice.verdict(
                port, lanAddress, status?.mapping?.externalIp, detail?.ip, verdict,
                diagnosis?.providerNat,
            )
            when (verdict) {
                Reachability.REACHABLE -> "Reachable from the internet at ${detail?.ip}:$port"
                Reachability.UNREACHABLE -> "Not reachable from the internet yet"
                Reachability.NOT_CHECKED -> "Couldn't run the check (${detail?.error ?: "no connection"})"
            }
        }
    }

    /** Write the progress back into the world you play. */
    fun commit(id: String) {
        busy = "Writing the hosted progress into your world"
        tasks.run("Saving the hosted world", { busy = null }) {
            // Commit, copy and discard all refuse while the manager answers, so the server can't
            // write during the operation.
            check(!client(id).alive()) { "Stop the server first." }
            when (val result = hosting.commit(id)) {
                is CommitResult.Committed -> {
                    refresh()
                    "The world now has the hosted progress. The version from before is kept in the hosting folder."
                }
                is CommitResult.Refused -> error(result.reason)
            }
        }
    }

    /** Copy the hosted world into your saves as a new world. */
    fun saveAsNewWorld(id: String) {
        busy = "Copying the hosted world into your saves"
        tasks.run("Saving the hosted world as a copy", { busy = null }) {
            check(!client(id).alive()) { "Stop the server first." }
            val copy = hosting.saveAsNewWorld(id)
            refresh()
            "Saved as ${copy.fileName}"
        }
    }

    fun discard(id: String) {
        busy = "Closing the session"
        tasks.run("Closing hosting session", { busy = null }) {
            check(!client(id).alive()) { "Stop the server first." }
            hosting.discard(id)
            refresh()
            if (selectedId == id) select(null)
            "Closed. Its files and the world backup stay on disk."
        }
    }

    fun eulaAccepted(id: String): Boolean = ServerFiles.eulaAccepted(hosting.serverDir(id))

    /**
     * Only a clean stop allows commit, so a crashed run's world isn't written back.
     */
    fun canCommit(session: HostSession): Boolean = session.state == HostState.STOPPED_CLEAN

    private fun launchOf(id: String): HostLaunch? {
        val file = hosting.sessionDir(id).resolve(LAUNCH).takeIf(Files::isRegularFile) ?: return null
        // An unreadable or malformed launch file counts as no saved setup.
        return runCatching { json.decodeFromString(HostLaunch.serializer(), Files.readString(file)) }.getOrNull()
    }

    private fun saveLaunch(id: String, launch: HostLaunch) {
        Files.writeString(hosting.sessionDir(id).resolve(LAUNCH), json.encodeToString(HostLaunch.serializer(), launch))
    }

    private fun managerClasspath(): String {
        // Classpath entries are copied into manager-lib for the manager to run from.
        val lib = Files.createDirectories(AppPaths.hostingRoot.resolve("manager-lib"))
        // Only regular files, i.e. jars, are copied into manager-lib. Directory entries stay at
        // their original path. REPLACE_EXISTING refreshes the copies on every launch.
        return System.getProperty("java.class.path").split(File.pathSeparator)
            .filter { it.isNotBlank() }
            .joinToString(File.pathSeparator) { entry ->
                val source = Path.of(entry)
                if (Files.isRegularFile(source)) {
                    val copy = lib.resolve(source.fileName)
                    Files.copy(source, copy, StandardCopyOption.REPLACE_EXISTING)
                    copy.toString()
                } else entry
            }
    }

    private fun launch(id: String, javaComponent: String, launchJar: Path) {
        val launch = launchOf(id) ?: error("Missing setup")
        step(StepKey.JAVA, StepState.ACTIVE, "Mojang's Java runtime", 0f)
        // The server gets the runtime its version asks for. The manager always uses MANAGER_JAVA.
        val javaBin = ensureJava(javaComponent)
        val managerJava = ensureJava(MANAGER_JAVA)
        step(StepKey.JAVA, StepState.DONE, "Ready")

        // Try the cached session list first, then ask hosting directly, then fall back to
        // Minecraft's default port 25565.
        val port = session(id)?.port ?: hosting.session(id).port ?: 25565
        // The tunnel is prepared here, before the manager starts.
        val playitBin = if (launch.usePlayit) preparePlayit(port) else null
        step(StepKey.MANAGER, StepState.ACTIVE, "Starting a background process that keeps the server running")
        val config = ManagerConfig(
            dataDir = AppPaths.hostingRoot, backupsDir = AppPaths.backupsDir, sessionId = id,
            javaBin = javaBin, launchJar = launchJar,
            maxMemoryMb = launch.memoryMb, port = port, mapPort = launch.mapPort,
            playitBin = playitBin, playitSecretFile = if (playitBin != null) services.playit.secretFile else null,
        )
        // The manager runs on its own Java runtime, from a classpath made for it.
        ManagerLauncher.start(config, managerJava, managerClasspath(), hosting.sessionDir(id))
        step(StepKey.MANAGER, StepState.DONE, "Running in the background (closing Fireout won't stop it)")
        step(StepKey.START, StepState.ACTIVE, "Loading Minecraft")
        refresh()
    }

    /** Fetch playit.gg's agent if needed and stand up this server's tunnel. */
    private fun preparePlayit(port: Int): Path {
        val playit = services.playit
        // Fail before touching disk when no agent is available here.
        if (!Playit.agentAvailable())
            error("playit.gg tunnels aren't available on this platform yet; choose My router or Only my Wi-Fi.")
        if (!playit.linked)
            error("Link playit.gg first (World Hosting setup).")
        step(StepKey.PLAYIT, StepState.ACTIVE, "Getting playit.gg's agent")
        val exe = Playit.ensureAgent(AppPaths.launcherRoot.resolve("tools").resolve("playit"), services.downloader)

        step(StepKey.PLAYIT, StepState.ACTIVE, "Pointing your tunnel at this server")
        val dir = AppPaths.hostingRoot.resolve("playit")
        val tunnel = playit.ensureTunnel(
            port,
            { playit.ensureClaim(dir, exe) },
            { step(StepKey.PLAYIT, StepState.ACTIVE, "Introducing this PC to playit.gg (first time only)") },
        )
        playitTunnel = tunnel
        val address = tunnel.address
        step(StepKey.PLAYIT, StepState.DONE,
            if (address != null) "Friends anywhere join at $address"
            else tunnel.problem ?: "Tunnel ready")
        return exe
    }

    private fun ensureJava(component: String): Path {
        // Report the runtime download rather than leaving the bar at zero.
        val missing = services.javaRuntimes.pendingFiles(component)
        if (missing.isNotEmpty()) {
            services.fetcher().fetchAll(missing) { done, total ->
                if (total > 0) step(StepKey.JAVA, StepState.ACTIVE,
                    "Downloading ${done / MB} of ${total / MB} MB", done.toFloat() / total)
            }
        }
        return services.javaRuntimes.ready(component)
    }

    /**
     * Tick one step, and no-op when nothing is being shown or the dialog has no
     * such step.
     */
    private fun step(key: StepKey, state: StepState, detail: String? = null, fraction: Float? = null) {
        val p = progress ?: return
        // Steps not in the list, such as MODS for vanilla, are silently ignored.
        if (p.has(key)) progress = p.update(key, state, detail, fraction)
    }

    /** The core's own phases, translated into the steps of the dialog. */
    private fun onPhase(phase: HostPhase, fraction: Float?) {
        when (phase) {
            HostPhase.BACKUP -> step(StepKey.BACKUP, StepState.ACTIVE, "Making a backup zip")
            HostPhase.VERIFY_BACKUP ->
                step(StepKey.BACKUP, StepState.ACTIVE, "Checking every file in the backup")
            HostPhase.COPY -> {
                step(StepKey.BACKUP, StepState.DONE, "Saved in the Backup Center and checked")
                step(StepKey.COPY, StepState.ACTIVE, "The server only ever uses this copy", fraction)
                // The copy step is marked done only once the reported fraction reaches 1.
                if (fraction != null && fraction >= 1f)
                    step(StepKey.COPY, StepState.DONE, "Copied and verified")
            }
            HostPhase.DOWNLOAD_SERVER ->
                step(StepKey.SERVER, StepState.ACTIVE, "Downloading from Mojang", fraction)
            HostPhase.MODS -> {
                // The core reaching its mods phase means the server download has finished.
                step(StepKey.SERVER, StepState.DONE, "Checked against Mojang's hash")
                step(StepKey.MODS, StepState.ACTIVE, "Reading the profile's mods")
            }
            else -> Unit
        }
    }

    /**
     * Run [work], and when it throws fail whatever step was running instead of
     * leaving it spinning.
     */
    private fun tracked(work: () -> String): String = try {
        work()
    } catch (e: Exception) {
        progress?.let { p ->
            val active = p.steps.firstOrNull { it.state == StepState.ACTIVE }?.key
                ?: p.steps.firstOrNull { it.state == StepState.WAITING }?.key
            if (active != null) progress = p.update(active, StepState.FAILED, e.message)
                .copy(error = e.message ?: "Failed")
        }
        // Rethrown so the task still reports the failure after the dialog is updated.
        throw e
    }

    private companion object {
        const val LAUNCH = "launch.json"
        const val CONSOLE_KEEP = 1000
        /** How many polls between playit tunnel checks. */
        const val PLAYIT_POLL_EVERY = 15
        const val DETAIL_MAX = 90
        const val PERCENT = 100f
        const val MB = 1024 * 1024
        /** The Java runtime the manager runs on. */
        const val MANAGER_JAVA = "java-runtime-delta"
    }
}
