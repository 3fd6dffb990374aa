package com.talsanix.app

import com.talsanix.core.launch.MinecraftLayout
import com.talsanix.core.migration.FolderMigration
import com.talsanix.core.platform.PlatformDirs
import java.nio.file.Files
import java.nio.file.Path

/**
 * Canonical on-disk locations for launcher data, resolved per OS (see [PlatformDirs]).
 *
 * At startup the legacy folders, where present, are adopted into the current locations, and user
 * data left at the local root is moved into [dataRoot]. Anything worth telling the user about is
 * collected as notes and handed off via [takeMigrationNotes].
 */
object AppPaths {

    /** OS-resolved base directories. */
    val dirs = PlatformDirs.of()

    // Legacy folders from before the rename, if any.
    private val legacyLocal: Path? = dirs.legacyLocal
    private val legacyRoaming: Path? = dirs.legacyData

    // Adopt the legacy data folders by renaming them to the product's data folders so account tokens,
    // settings and skins carry over. Runs before the derived paths below are computed.
    private val local = adopt(legacyLocal, dirs.local)
    private val roaming = adopt(legacyRoaming, dirs.data)

    /**
     * With no legacy folder there is nothing to adopt. The target is used as is and reported as
     * not moved.
     */
    private fun adopt(legacy: Path?, target: Path): FolderMigration.Outcome =
        if (legacy == null) FolderMigration.Outcome(target, moved = false)
        else FolderMigration.adopt(legacy, target)

    /** Roaming launcher data (settings, accounts, profiles, skins). */
    val dataRoot: Path = roaming.path.resolve("launcher")

    /** Non-roaming local data root (logs, lock and port files, bundled-offline). */
    val launcherRoot: Path = local.path

    // Notes from the adopt-and-migrate steps above, handed off via [takeMigrationNotes].
    private var notes: List<String> = migrate() + moveUserData()

    /**
     * Returns the notes gathered while adopting the data folders and moving user data out of
     * the local root, then clears them.
     */
    @Synchronized
    fun takeMigrationNotes(): List<String> = notes.also { notes = emptyList() }

    // ── launcher data root ──
    val settingsFile: Path = dataRoot.resolve("launcher-settings.json")
    val accountsFile: Path = dataRoot.resolve("accounts.json")
    val profilesFile: Path = dataRoot.resolve("profiles.json")
    val installedComponentsFile: Path = dataRoot.resolve("installed-components.json")
    val logsDir: Path = launcherRoot.resolve("logs")
    val skinsDir: Path = dataRoot.resolve("skins")
    val capesDir: Path = dataRoot.resolve("capes")
    val activityFile: Path = dataRoot.resolve("activity.json")
    val tokenVaultFile: Path = dataRoot.resolve("accounts-secure.dat")
    val backupsDir: Path = dataRoot.resolve("backups")
    val favoriteServersFile: Path = dataRoot.resolve("favorite-servers.txt")
    val backgroundsDir: Path = dataRoot.resolve("backgrounds")

    // ── launcher local root (machine-local runtime files) ──
    // Kept outside [dataRoot]: a held lock, a live port and the offline bundle belong to this machine.
    val lockFile: Path = launcherRoot.resolve("launcher.lock")
    val instancePortFile: Path = launcherRoot.resolve("launcher.port")
    val bundledOfflineRoot: Path = launcherRoot.resolve("offline-bundle")
    val bundledOfflineManifest: Path = bundledOfflineRoot.resolve("manifest.json")

    // ── roaming data root ──
    val instancesRoot: Path = roaming.path.resolve("instances")
    val defaultInstance: Path = instancesRoot.resolve("default")
    val hostingRoot: Path = roaming.path.resolve("hosting")

    // ── shared game root ──
    val minecraftLayout: MinecraftLayout = MinecraftLayout(roaming.path.resolve("minecraft"))

    // The official launcher's game folder.
    val officialMinecraftRoot: Path = dirs.officialMinecraft
    /** Root for data imported from other launchers. */
    val otherLaunchersRoot: Path = dirs.otherLaunchersRoot

    /**
     * Moves user data (settings, accounts, skins, backups, …) still sitting at the local root into
     * [dataRoot], leaving anything that already exists there untouched. Failures become notes
     * instead of a startup crash.
     */
    private fun moveUserData(): List<String> {
        val localRoot = local.path
        val dataDir = dataRoot
        // These names mirror the file properties below instead of reading them. Those properties
        // are declared after notes, so they are still null while this runs during object
        // initialization.
        val carried = listOf(
            "launcher-settings.json",
            "accounts.json",
            "profiles.json",
            "installed-components.json",
            "accounts-secure.dat",
            "activity.json",
            "favorite-servers.txt",
            "skins",
            "capes",
            "backups",
            "backgrounds",
        )
        // A failure here is ignored. Each move below then fails on its own and is reported per
        // name.
        runCatching { Files.createDirectories(dataDir) }
        // Old-to-new pairs are kept so saved absolute paths can be rewritten afterwards.
        val moved = mutableMapOf<Path, Path>() // old location → new location
        val failures = mutableListOf<String>()
        for (name in carried) {
            val from = localRoot.resolve(name)
            val to = dataDir.resolve(name)
            // An existing destination always wins, so nothing is overwritten. A name present in
            // both places stays at the local root and gets no note.
            if (!Files.exists(from) || Files.exists(to)) continue
            // Files.move without options throws if the destination appeared in the meantime. That,
            // like any other error, is recorded for this name and the loop goes on.
            runCatching { Files.move(from, to) }
                .onSuccess { moved[from] = to }
                .onFailure { failures += "$name: ${it.message}" }
        }
        val out = mutableListOf<String>()
        if (moved.isNotEmpty()) {
            // For example, moving accounts.json and skins gives "Moved 2 settings item(s)".
            out += "Moved ${moved.size} settings item(s) to $dataDir"
            // Point absolute paths saved in the moved files at their new locations.
            runCatching { FolderMigration.rewritePaths(dataDir, moved) }
                .onSuccess { files -> if (files.isNotEmpty()) out += "Updated saved paths in ${files.size} file(s)" }
                .onFailure { out += "Couldn't update saved paths: ${it.message}" }
        }
        // Failures are joined with ", ", e.g. "skins: <message>, capes: <message>".
        if (failures.isNotEmpty()) out += "Some settings stayed in $localRoot: ${failures.joinToString()}"
        return out
    }

    private fun migrate(): List<String> {
        val renames = listOfNotNull(
            legacyLocal?.let { local to it },        // the local data folder
            legacyRoaming?.let { roaming to it },    // the roaming data folder
        )
        val out = mutableListOf<String>()
        // "Moved" notes are listed before any "Still using" notes.
        renames.filter { it.first.moved }.forEach { (outcome, legacy) ->
            out += "Moved $legacy to ${outcome.path} (renamed to Fireout Client)"
        }
        renames.forEach { (outcome, legacy) ->
            outcome.problem?.let {
                out += "Still using $legacy: it couldn't be renamed yet ($it). Close other launchers and restart."
            }
        }

        // Patch any absolute paths the old folders left in config/records now that they sit elsewhere:
        // each old root maps to where it now lives.
        val replacements = buildMap {
            // A root still sitting at its legacy location would map to itself, so it is left out.
            renames.forEach { (outcome, legacy) -> if (outcome.path != legacy) put(legacy, outcome.path) }
        }
        // This runs even when replacements is empty. Any error becomes a note instead of stopping
        // startup.
        runCatching { listOf(local.path, roaming.path).distinct().flatMap { FolderMigration.rewritePaths(it, replacements) } }
            .onSuccess { files -> if (files.isNotEmpty()) out += "Updated saved paths in ${files.size} file(s)" }
            .onFailure { out += "Couldn't update saved paths: ${it.message}" }
        return out
    }
}
