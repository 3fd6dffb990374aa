package com.talsanix.app.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.talsanix.app.AppPaths
import com.talsanix.app.AppServices
import com.talsanix.app.ui.pages.moveToTrash
import com.talsanix.core.content.DiscoveredInstall
import com.talsanix.core.content.InstallDiscovery
import com.talsanix.core.launch.DownloadedVersions
import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.model.Loader
import com.talsanix.core.model.Resolution
import com.talsanix.core.model.VersionChoice

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Owns the instance collection (profiles): the create/edit/import/duplicate/delete
 * actions, and the per-loader version catalogs that drive the install wizard.
 */
class InstancesController(
    private val services: AppServices,
    /** Settings state: switching to an instance retargets it. */
    private val settings: SettingsController,
) {
    private companion object {
        internal const val MAX_NAME = 32
        private const val SUFFIX_ROOM = 4 // " (2)"

        /** Default window size for new instances. */
        private const val DEFAULT_WIDTH = 1280
        private const val DEFAULT_HEIGHT = 720
    }

    /**
     * SupervisorJob keeps one failed scan or fetch from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Every instance. */
    var instances: List<LaunchProfile> by mutableStateOf<List<LaunchProfile>>(emptyList())
        private set

    /** Install form: version entries per loader (fetched lazily, cached). */
    var catalogs: Map<Loader, CatalogState> by mutableStateOf<Map<Loader, CatalogState>>(emptyMap())
        private set

    /**
     * This runs after instances and catalogs are initialised. It must not touch discovered, which
     * is declared below and still unset here.
     */
    init {
        refresh()
    }

    /** Instances found in other launchers' folders; null until discovery runs. */
    var discovered: List<DiscoveredInstall>? by mutableStateOf<List<DiscoveredInstall>?>(null)
        internal set

    /** Re-read the instances file (after create/import/edit/delete). */
    fun refresh() {
        instances = services.profileService.state().profiles
    }

    /** Whether [instance] uses the shared default instance directory. */
    fun isShared(instance: LaunchProfile): Boolean =
        Path.of(instance.gameDir).normalize() == AppPaths.defaultInstance.normalize()

    /** Switch to another instance and reflect its config in [settings]. */
    fun select(id: String) {
        settings.update { copy(defaultProfileId = id, versionOverride = null) }
        settings.refreshProfile()
    }

    /**
     * Retarget the active instance to another version and activate that
     * version's mods in the instance folder.
     */
    fun setVersion(choice: VersionChoice) {
        // With no active instance this does nothing.
        val current = settings.profile ?: return
        val updated = current.copy(version = choice)
        services.profileService.update(updated)
        // The profile is already saved with the new version. A failed mod switch is only logged
        // and does not roll it back.
        runCatching {
            versionMods(services, Path.of(updated.gameDir)).activate(choice)
        }
            .onSuccess { logModSwitch(services.log, updated, it) }
            .onFailure {
                services.log.add("Couldn't switch mods for ${choice.label}: ${it.message}")
            }
        // Clearing the override lets the newly saved version take effect instead of a leftover
        // one.
        settings.update { copy(versionOverride = null) }
        settings.refreshProfile()
        refresh()
        services.log.add("${current.name} now plays ${choice.label}")
    }

    /**
     * Create an instance. With a current [template], its shared settings (memory,
     * resolution, account, client build) are inherited and only the folder is new;
     * without one defaults are used.
     */
    fun create(name: String, choice: VersionChoice): LaunchProfile {
        val template = settings.profile
        // Example: slug("My World!") gives "my-world", and a name with no letters or digits gives
        // "instance". If that folder exists, "-2", "-3" and so on are tried.
        val folder = uniqueFolder(slug(name))
        // The folder is made before the profile is stored, so the new instance points at a real
        // directory.
        Files.createDirectories(folder)
        val created = services.profileService.create(
            LaunchProfile(
                name = name.trim(),
                accountId = template?.accountId
                    ?: services.accountService.state().activeAccountId.orEmpty(),
                gameDir = folder.toString(),
                minMemoryMb = template?.minMemoryMb ?: 3072,
                maxMemoryMb = template?.maxMemoryMb ?: 4096,
                resolution = template?.resolution ?: Resolution(DEFAULT_WIDTH, DEFAULT_HEIGHT),
                clientBuildId = template?.clientBuildId ?: "adclient-0.1.4",
                version = choice,
            ),
        )
        refresh()
        select(created.id) // open it right away
        services.log.add("Created instance ${created.name} in $folder")
        return created
    }

    /** Apply [transform] to an existing instance. */
    fun edit(id: String, transform: (LaunchProfile) -> LaunchProfile) {
        // The list is re-read first, so changes saved through the settings (memory, Java, JVM
        // arguments, window size) are kept. An unknown id is a no-op.
        refresh()
        val current = instances.firstOrNull { it.id == id } ?: return
        services.profileService.update(transform(current))
        refresh()
        // Settings are only reloaded when the edited instance is the active one.
        if (settings.profile?.id == id) settings.refreshProfile()
    }

    /** Create a fresh instance at a user-chosen folder. */
    fun createAt(name: String, dir: Path, choice: VersionChoice): LaunchProfile {
        var unique = name.take(MAX_NAME)
        var n = 2
        while (instances.any { it.name.equals(unique, ignoreCase = true) }) {
            // The base is cut to MAX_NAME - SUFFIX_ROOM before numbering. A 32-char name becomes
            // its first 28 chars plus " (2)", which is 32 again.
            unique = "${name.take(MAX_NAME - SUFFIX_ROOM)} ($n)"
            n++
        }
        val template = settings.profile
        val created = services.profileService.create(
            LaunchProfile(
                name = unique,
                accountId = template?.accountId
                    ?: services.accountService.state().activeAccountId.orEmpty(),
                gameDir = dir.toString(),
                minMemoryMb = template?.minMemoryMb ?: 3072,
                maxMemoryMb = maxOf(template?.maxMemoryMb ?: 4096, 4096),
                clientBuildId = template?.clientBuildId ?: "adclient-0.1.4",
                version = choice,
            ),
        )
        refresh()
        select(created.id)
        return created
    }

    /** The folder a new instance should live in. */
    fun newFolder(name: String): Path = uniqueFolder(slug(name))

    /**
     * Duplicate an instance (settings + display name), creating a fresh empty folder for
     * the copy. The original's files aren't copied. Returns the copy.
     */
    fun duplicate(id: String): LaunchProfile? {
        refresh()
        val original = instances.firstOrNull { it.id == id } ?: return null
        // Names are compared as stored, cut to MAX_NAME; a numbered copy cuts the original's name
        // instead, so its number stays.
        var copyName = "${original.name} (copy)".take(MAX_NAME)
        var n = 2
        while (instances.any { it.name.equals(copyName, ignoreCase = true) }) {
            val suffix = " (copy ${n++})"
            copyName = original.name.take(MAX_NAME - suffix.length) + suffix
        }
        val folder = uniqueFolder(slug(copyName))
        Files.createDirectories(folder)
        val copy = original.copy(
            id = UUID.randomUUID().toString(),
            name = copyName.take(MAX_NAME),
            gameDir = folder.toString(),
            createdAt = Instant.now().toString(),
        )
        val created = services.profileService.create(copy)
        refresh()
        services.log.add("Duplicated ${original.name} as ${created.name}")
        return created
    }

    /**
     * Register a folder discovered by [InstallDiscovery] as an instance, pointed at it.
     * The game files stay in place. If an instance already points at the same folder,
     * that one is returned instead of creating a duplicate.
     */
    fun import(found: DiscoveredInstall): LaunchProfile {
        // Paths are compared after normalize(), so "a/./b" and "a/b" count as the same folder and
        // return the existing instance.
        instances.firstOrNull { Path.of(it.gameDir).normalize() == found.gameDir.normalize() }
            ?.let { return it }
        var imported = found.name.take(MAX_NAME)
        var n = 2
        while (instances.any { it.name.equals(imported, ignoreCase = true) }) {
            imported = "${found.name.take(MAX_NAME - SUFFIX_ROOM)} ($n)"
            n++
        }
        val template = settings.profile
        val created = services.profileService.create(
            LaunchProfile(
                name = imported,
                accountId = template?.accountId
                    ?: services.accountService.state().activeAccountId.orEmpty(),
                gameDir = found.gameDir.toString(),
                minMemoryMb = template?.minMemoryMb ?: 3072,
                maxMemoryMb = template?.maxMemoryMb ?: 4096,
                clientBuildId = template?.clientBuildId ?: "adclient-0.1.4",
                // Fall back to AD Client when no version was detected.
                version = found.version ?: VersionChoice.AD_CLIENT,
            ),
        )
        refresh()
        services.log.add("Imported ${found.source} folder ${found.gameDir} as ${created.name}")
        return created
    }

    /** Scan other launchers' folders and the user's home for existing instance folders. */
    fun discover() {
        scope.launch {
            // This is assigned from an IO thread once the scan completes. Until then it stays
            // null.
            discovered = InstallDiscovery(
                AppPaths.otherLaunchersRoot,
                Path.of(System.getProperty("user.home")),
            ).scan()
        }
    }

    /**
     * Live check for the new-instance form's name field: returns null when the name is OK,
     * or a short reason to show (and to block Create on). Names must be 1-32 chars and
     * unique, case-insensitively, among existing instances.
     */
    fun nameError(name: String): String? = when {
        name.isBlank() -> "Enter a name"
        // Length is measured untrimmed, but uniqueness compares the trimmed name
        // case-insensitively.
        name.length > MAX_NAME -> "At most $MAX_NAME characters"
        instances.any { it.name.equals(name.trim(), ignoreCase = true) } ->
            "You already have an instance with this name"
        else -> null
    }

    /**
     * Delete an instance from the launcher's list. The shared default instance is never
     * deletable; when [deleteFiles] is set and the instance owns its folder, that folder
     * goes to the Recycle Bin, never a hard delete.
     */
    fun delete(id: String, deleteFiles: Boolean) {
        val instance = instances.firstOrNull { it.id == id } ?: return
        // The check sits ahead of the store delete, so a shared instance is left fully intact,
        // whatever the caller passes.
        if (isShared(instance)) return // the safety rail lives here, not just in the UI
        services.profileService.delete(id)
        // Short-circuit: moveToTrash runs only when files were requested and the folder is owned.
        // Otherwise trashed stays false and nothing on disk is touched.
        val trashed = deleteFiles && ownsFolder(instance) &&
            moveToTrash(java.nio.file.Path.of(instance.gameDir))
        refresh()
        // If the deleted instance was active, the first remaining one is selected. If none remain,
        // the settings drop the removed profile.
        if (settings.profile?.id == id) {
            instances.firstOrNull()?.let { select(it.id) } ?: settings.refreshProfile()
        }
        services.log.add(
            "Removed instance ${instance.name}" +
                if (trashed) " (folder moved to the Recycle Bin)" else "",
        )
    }

    /** Fetch (once per loader, unless [refresh]) the selectable versions for the wizard. */
    fun loadCatalog(loader: Loader, refresh: Boolean = false) {
        // Only a Ready catalog is cached. Loading and Failed states fall through, so a failed
        // fetch is retried on the next call, and a call made while one is loading starts a second
        // fetch.
        if (!refresh && catalogs[loader] is CatalogState.Ready) return
        // Loading is published synchronously so the wizard shows progress before the background
        // fetch starts.
        synchronized(this) { catalogs = catalogs + (loader to CatalogState.Loading) }
        scope.launch {
            val state = runCatching {
                CatalogState.Ready(services.catalog.entries(loader, withCustom = true, refresh = refresh))
            }.getOrElse {
                CatalogState.Failed(it.message ?: "Couldn't load the version list")
            }
            // The map is re-read under a lock when the fetch finishes, so entries other loaders wrote
            // in the meantime, even from fetches ending at once on other IO threads, are kept and only
            // this loader's slot is replaced.
            synchronized(this@InstancesController) { catalogs = catalogs + (loader to state) }
        }
    }

    /** What the shared game folder already holds, for the picker's "Downloaded" badges. Blocking. */
    fun downloadedVersions(): DownloadedVersions = DownloadedVersions.scan(AppPaths.minecraftLayout)

    /** Lowercase letters/numbers/dashes; never empty. */
    private fun slug(name: String): String =
        name.trim().lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { "instance" }

    /** `<instances root>/<base>`, numbered on collision so instances never share files. */
    private fun uniqueFolder(base: String): Path {
        var candidate = AppPaths.instancesRoot.resolve(base)
        var n = 2
        // Only existence is checked, so any file or folder already at the path, listed or not,
        // forces the next number.
        while (Files.exists(candidate)) candidate = AppPaths.instancesRoot.resolve("$base-${n++}")
        return candidate
    }

    /** True when [instance]'s folder lives under the managed instances root (and isn't shared). */
    fun ownsFolder(instance: LaunchProfile): Boolean =
        Path.of(instance.gameDir).normalize().startsWith(AppPaths.instancesRoot.normalize()) &&
            !isShared(instance)
}
