/*
 * Resolves Modrinth versions for a VersionChoice and downloads them into an instance, following
 * required dependencies recursively. install and installDependencies seed a set of project ids
 * already present, identified by file SHA-1. installTree adds each project to that set before
 * recursing through dependenciesOf, so no project is fetched twice and dependency cycles end.
 * safeName keeps downloaded names inside the target folder.
 */
package com.talsanix.core.modrinth

import com.talsanix.core.content.ModManager
import com.talsanix.core.install.HttpStatusException
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.update.Sha1
import com.talsanix.core.vanilla.FileFetcher
import com.talsanix.core.vanilla.FileTask
import java.nio.file.Files
import java.nio.file.Path

/**
 * Installs Modrinth projects into an instance: the version for its Minecraft version and loader,
 * hash-checked, and for mods the required dependencies that aren't there yet.
 */
class ContentInstaller(private val modrinth: ModrinthClient, private val fetcher: FileFetcher) {
    /** What [installDependencies] added and the mod ids it couldn't find. */
    data class DependencyResult(val installed: List<InstalledFile>, val notFound: List<String>)

    /** Installs [projectId] (id or slug); the first file is the project's, the rest its dependencies. */
    fun install(
        projectId: String,
        title: String,
        type: ProjectType,
        choice: VersionChoice,
        gameDir: Path,
        onProgress: (String) -> Unit,
    ): List<InstalledFile> {
        /**
         * type.folder is null for modpacks, which this method refuses; every other type goes to
         * its own folder under gameDir.
         */
        val folder = gameDir.resolve(requireNotNull(type.folder) { "$title is a modpack: install it from the Modpacks page" })
        onProgress("Finding $title for ${choice.label}")
        val version = newest(projectId, type, choice)
            ?: throw IllegalStateException("No version of $title for ${choice.minecraft}${if (type == ProjectType.MOD) " " + choice.loader.label else ""}")
        /**
         * Only mods check for projects already installed; other types start with an empty set and
         * are always downloaded.
         */
        val present = if (type == ProjectType.MOD) projectsIn(modFiles(folder)) else mutableSetOf()
        return installTree(version, title, false, type, choice, folder, present, onProgress)
    }

    /** Replaces [file] with [version]'s file, keeping it turned off if it was. */
    fun update(file: Path, version: ProjectVersion): Path {
        val f = checkNotNull(version.primaryFile) { "${version.number} has no file to download" }
        val disabled = file.fileName.toString().endsWith(".disabled")
        val target = file.resolveSibling(safeName(f.filename) + if (disabled) ".disabled" else "")
        fetcher.fetch(FileTask(f.url, target, f.sha1, f.size))
        // When the new name equals the old one, the file has just been overwritten, so only a
        // differently named old file is deleted.
        if (target != file) Files.deleteIfExists(file)
        return target
    }

    /**
     * Installs the mods that provide the [missing] ids of [modFile]: first the required dependencies
     * its Modrinth version lists, then each id still missing taken as a Modrinth slug.
     */
    fun installDependencies(
        modFile: Path,
        missing: List<String>,
        installed: List<Path>,
        choice: VersionChoice,
        gameDir: Path,
        onProgress: (String) -> Unit,
    ): DependencyResult {
        val folder = gameDir.resolve("mods")
        val present = projectsIn(installed)
        val added = mutableListOf<InstalledFile>()
        val manager = ModManager(folder)
        // Recomputed on every call because added grows: it returns the mod ids and provided ids of
        // every file installed so far.
        val covered = { added.flatMap { f -> manager.read(f.path).let { listOf(it.id) + it.provides } }.toSet() }
        onProgress("Looking up ${modFile.fileName} on Modrinth")
        // Any failure to hash or identify the file is swallowed; with no match, only the slug
        // lookups below run.
        val own = runCatching { modrinth.identify(listOf(Sha1.of(modFile))).values.firstOrNull() }.getOrNull()
        if (own != null) added += dependenciesOf(own, choice, folder, present, onProgress)
        // The filter runs once, before the loop, so an id that a later iteration's install happens
        // to cover is still looked up.
        for (id in missing.filter { it !in covered() }) {
            onProgress("Looking for $id on Modrinth")
            val version = try {
                newest(id, ProjectType.MOD, choice)
            } catch (e: HttpStatusException) {
                // A 404 means no project has that slug, so the id is skipped and ends up in
                // notFound; other HTTP errors abort the whole call.
                if (e.status == 404) null else throw e
            } ?: continue
            val title = runCatching { modrinth.projectDetails(version.projectId).title }.getOrDefault(id)
            added += installTree(version, title, true, ProjectType.MOD, choice, folder, present, onProgress)
        }
        // Example: missing is [a, b], the mod's own dependencies bring in a file declaring id a,
        // and b has no Modrinth project, so notFound is [b].
        val provided = covered()
        return DependencyResult(added, missing.filter { it !in provided })
    }

    private fun installTree(
        version: ProjectVersion,
        title: String,
        dependency: Boolean,
        type: ProjectType,
        choice: VersionChoice,
        folder: Path,
        present: MutableSet<String>,
        onProgress: (String) -> Unit,
    ): List<InstalledFile> {
        // The project is added before its download and recursion, so a dependency pointing back to
        // it is skipped.
        present += version.projectId
        val file = checkNotNull(version.primaryFile) { "$title ${version.number} has no file to download" }
        onProgress("Downloading ${file.filename}")
        val target = folder.resolve(safeName(file.filename))
        fetcher.fetch(FileTask(file.url, target, file.sha1, file.size))
        val out = mutableListOf(InstalledFile(title, target, dependency))
        if (type == ProjectType.MOD) out += dependenciesOf(version, choice, folder, present, onProgress)
        return out
    }

    /** Installs [version]'s required dependencies whose projects aren't [present]. */
    private fun dependenciesOf(
        version: ProjectVersion,
        choice: VersionChoice,
        folder: Path,
        present: MutableSet<String>,
        onProgress: (String) -> Unit,
    ): List<InstalledFile> = version.dependencies.filter { it.type == "required" }.flatMap { dep ->
        if (dep.projectId != null && dep.projectId in present) return@flatMap emptyList()
        // A dependency pinned to a versionId gets exactly that version; one that names only a
        // project gets the newest version matching the choice.
        val found = dep.versionId?.let(modrinth::version) ?: dep.projectId?.let { newest(it, ProjectType.MOD, choice) }
        // The resolved project may already be present even when the dependency named no project
        // id, as with a version-only dependency.
        if (found == null || found.projectId in present) {
            if (found == null) onProgress("No version of a required mod (${dep.projectId}) for ${choice.label}")
            return@flatMap emptyList()
        }
        val title = runCatching { modrinth.projectDetails(found.projectId).title }.getOrDefault(found.name)
        installTree(found, title, true, ProjectType.MOD, choice, folder, present, onProgress)
    }

    /** The newest version for the choice's game version (and loader, for mods), releases first. */
    private fun newest(projectId: String, type: ProjectType, choice: VersionChoice): ProjectVersion? {
        val loaders = when (type) {
            // Vanilla and OptiFine have no Modrinth loader name, so installing a mod for them
            // fails here.
            ProjectType.MOD -> listOf(checkNotNull(ModrinthClient.loaderName(choice.loader)) { "${choice.loader.label} can't load mods" })
            ProjectType.RESOURCE_PACK -> listOf("minecraft")
            else -> null
        }
        val versions = modrinth.versionsFor(projectId, loaders, listOf(choice.minecraft))
        // Takes the first release in Modrinth's newest-first list, otherwise the newest version of
        // any type; null when nothing matches.
        return versions.firstOrNull { it.type == "release" } ?: versions.firstOrNull()
    }

    /** The Modrinth projects of the given files (by SHA-1); empty when Modrinth can't be asked. */
    private fun projectsIn(files: List<Path>): MutableSet<String> {
        val hashes = files.filter { Files.isRegularFile(it) }.map { Sha1.of(it) }
        // Hashing runs outside runCatching, so an unreadable file still throws; only the Modrinth
        // call falls back to an empty set.
        return runCatching { modrinth.identify(hashes).values.map { it.projectId }.toMutableSet() }.getOrDefault(mutableSetOf())
    }

    private fun modFiles(folder: Path): List<Path> =
        if (!Files.isDirectory(folder)) emptyList() else Files.list(folder).use { it.toList() }

    private fun safeName(name: String): String {
        // Rejects blank names, dot segments and names containing either path separator, so resolve
        // cannot leave the target folder.
        require(name.isNotBlank() && name != "." && name != ".." && name.none { it == '/' || it == '\\' }) { "Unsafe file name: $name" }
        return name
    }
}
