/*
 * Runs one game launch as a fixed sequence. First comes the optional client build, which adds a
 * JVM property. Then come the vanilla version JSON, Java, the loader, and the resolved version
 * with its files. Finally the command is built and the process started. Each stage feeds the next:
 * the base JSON picks Java, Java runs the loader installers, and the loader's id is what gets
 * resolved and launched. Progress is reported through onProgress with the repair flag carried on
 * every report.
 */
package com.talsanix.core.service

import com.talsanix.core.catalog.VersionCatalog
import com.talsanix.core.launch.DownloadedVersions
import com.talsanix.core.launch.LaunchCommand
import com.talsanix.core.launch.MinecraftLayout
import com.talsanix.core.launch.long
import com.talsanix.core.launch.obj
import com.talsanix.core.launch.string
import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.vanilla.ForgeInstaller
import com.talsanix.core.vanilla.RuntimeUnavailableException
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.JsonObject

/**
 * One launch, start to finish: the launcher's client build (for its own version), the game
 * version, Java, the loader, every game file, then the game process. Blocking; returns once the
 * game has started.
 */
class PlayPipeline(
    private val facade: LauncherFacade,
    private val installers: GameInstallers,
    private val layout: MinecraftLayout,
    private val launcherRoot: Path,
    private val log: (String) -> Unit,
) {
    fun run(request: PlayRequest, onProgress: (PlayProgress) -> Unit, onLog: (String) -> Unit): Process {
        val repair = request.repair
        onProgress(PlayProgress(PlayStep.CHECKING, repairing = repair))
        val profile = request.profile
        val choice = profile.version
        val extraJvm = mutableListOf<String>()
        // The client build is skipped for boosted requests. Its mod paths are joined with the
        // platform's path separator into one system property.
        if (choice.includesAdClient && !request.boosted) {
            val mods = facade.ensureClientBuild(profile.clientBuildId, request.manifest, launcherRoot.resolve("components"))
            extraJvm += "-Dfabric.addMods=" + mods.joinToString(File.pathSeparator)
        }
        val base = installers.vanilla.versionJson(choice.minecraft)
        // A non-blank Java path in the profile wins, and Mojang's runtime is not downloaded at
        // all.
        val java = profile.javaPath?.takeIf { it.isNotBlank() }?.let { Path.of(it) } ?: java(base, repair, onProgress)
        val id = loader(choice, java, repair, onProgress)
        val version = installers.vanilla.resolve(id)
        // createDirectories returns the directory and does not fail when it already exists.
        val gameDir = Files.createDirectories(Path.of(profile.gameDir))
        val gameAssets = installers.vanilla.install(version, gameDir, repair) { done, total ->
            onProgress(PlayProgress(PlayStep.DOWNLOADING, done, total, repairing = repair))
        }
        val command = LaunchCommand(layout).build(version, request, java, gameAssets, extraJvm)
        onProgress(PlayProgress(PlayStep.STARTING, repairing = repair))
        val token = request.credentials?.accessToken
        // The access token is replaced in the logged command so it never reaches the log. The
        // replacement is skipped when there is no token, because replacing an empty string would
        // corrupt the text.
        log("Starting $id: " + command.joinToString(" ").let { if (token.isNullOrEmpty()) it else it.replace(token, "<access token>") })
        return facade.start(command, gameDir, request.gameLogFile, onLog)
    }

    /** The Java [version] asks for: Mojang's runtime, or where Mojang has none for this computer, the facade's. */
    private fun java(version: JsonObject, repair: Boolean, onProgress: (PlayProgress) -> Unit): Path {
        // A version JSON without javaVersion falls back to the jre-legacy component and Java 8.
        val component = version.obj("javaVersion")?.string("component") ?: "jre-legacy"
        val major = version.obj("javaVersion")?.long("majorVersion")?.toInt() ?: LEGACY_JAVA
        val label = "Java $major"
        // When Mojang has no runtime for this computer, pendingFiles throws. Java then comes from
        // the facade under launcherRoot/runtimes, and nothing is fetched from Mojang.
        val pending = try {
            installers.javaRuntime.pendingFiles(component)
        } catch (e: RuntimeUnavailableException) {
            log(e.message.orEmpty())
            onProgress(PlayProgress(PlayStep.INSTALLING, repairing = repair, installing = label))
            return facade.javaFor(major, launcherRoot.resolve("runtimes"))
        }
        // Missing runtime files are downloaded before ready is asked for the executable.
        installers.fetcher.fetchAll(pending) { done, total ->
            onProgress(PlayProgress(PlayStep.DOWNLOADING, done, total, repairing = repair, installing = label))
        }
        return installers.javaRuntime.ready(component)
    }

    /** Installs [choice]'s loader (tools run on [java]) and returns the version id to launch. */
    private fun loader(choice: VersionChoice, java: Path, repair: Boolean, onProgress: (PlayProgress) -> Unit): String {
        val minecraft = choice.minecraft
        // Vanilla launches the game version's own id, with no install step or INSTALLING report.
        if (choice.loader == Loader.VANILLA) return minecraft
        onProgress(PlayProgress(PlayStep.INSTALLING, repairing = repair, installing = choice.loader.label))
        // With no pinned loader version, the newest one is looked up.
        val loaderVersion = choice.loaderVersion ?: latest(choice)
        return when (choice.loader) {
            Loader.VANILLA -> minecraft
            Loader.FABRIC -> installers.fabric.install(minecraft, loaderVersion, repair)
            Loader.FORGE -> installers.forge.install(minecraft, loaderVersion, java, repair)
            Loader.NEOFORGE -> installers.neoForge.install(minecraft, loaderVersion, java, repair)
            Loader.OPTIFINE -> installers.optiFine.install(minecraft, loaderVersion, java, repair)
        }
    }

    /** The newest loader for [choice]'s game version; when the lists can't be read, the newest one installed. */
    private fun latest(choice: VersionChoice): String = try {
        // Fabric's loader is not tied to a game version, so one latest value serves all of them.
        if (choice.loader == Loader.FABRIC) {
            installers.catalog.latestFabricLoader()
        } else {
            // Takes the first catalog entry for this game version. Having no entry throws, which
            // sends this lookup to the installed-version fallback below.
            installers.catalog.entries(choice.loader).first { it.choice.minecraft == choice.minecraft }.choice.loaderVersion!!
        }
    } catch (e: Exception) {
        val mc = choice.minecraft
        // Installed version ids are matched by loader pattern. For game version 1.20.1,
        // "fabric-loader-0.15.7-1.20.1" yields 0.15.7 and "1.20.1-forge-47.2.0" yields 47.2.0.
        val (prefix, suffix) = when (choice.loader) {
            Loader.FABRIC -> "fabric-loader-" to "-$mc"
            Loader.FORGE -> "$mc-forge-" to ""
            Loader.NEOFORGE -> "neoforge-" to ""
            else -> "$mc-OptiFine_" to ""
        }
        // NeoForge ids do not contain the game version, so each candidate is mapped back to its
        // game version first. When nothing installed matches, the original lookup error is
        // rethrown.
        DownloadedVersions.scan(layout).ids.filter { it.startsWith(prefix) && it.endsWith(suffix) }
            .map { it.removePrefix(prefix).removeSuffix(suffix) }
            .filter { choice.loader != Loader.NEOFORGE || ForgeInstaller.neoForgeMinecraft(it) == mc }
            .maxWithOrNull { a, b -> VersionCatalog.compareVersions(a, b) }
            ?.also { log("Loader list unavailable (${e.message}); using installed ${choice.loader.label} $it") }
            ?: throw e
    }

    private companion object {
        const val LEGACY_JAVA = 8
    }
}
