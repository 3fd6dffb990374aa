/*
 * Keeps each profile's mod folder in step with its newest published build. prepare reads
 * installed.json, asks ModpackReleases for the active release, and calls install only when the
 * record is missing, its SHA-256 differs or a file is gone or resized. If the lookup fails,
 * prepare falls back to an intact install. install stages everything under .update, swaps the
 * staged entries in, and writes the record last.
 */
package com.talsanix.core.modpacks

import com.talsanix.core.install.Downloader
import com.talsanix.core.modrinth.MrpackIndex
import com.talsanix.core.update.Sha1
import com.talsanix.core.update.Sha256
import com.talsanix.core.vanilla.ChecksumMismatchException
import com.talsanix.core.vanilla.FileFetcher
import com.talsanix.core.vanilla.FileTask
import kotlinx.serialization.json.Json
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Keeps each BOOST FPS profile's newest build in `instancesRoot/.boost/<slug>/`: its `mods/` (the
 * folder Fabric is pointed at) and `installed.json`. A build is a .mrpack checked against the
 * release's SHA-256; its files are checked by SHA-1, and unchanged ones are kept on update.
 */
class ModpackInstaller(
    private val releases: ModpackReleases,
    private val downloader: Downloader,
    private val instancesRoot: Path,
    private val log: (String) -> Unit,
) {
    /**
     * This fetcher runs at most four downloads at a time and is used only for the pack's file
     * list; the pack archive itself goes through downloader directly.
     */
    private val fetcher = FileFetcher(downloader, maxConcurrent = 4, log = log)

    /** What is installed for [profile], or null. */
    fun installed(profile: OptimisationProfile): InstalledModpack? {
        val record = dir(profile).resolve(RECORD)
        if (!Files.isRegularFile(record)) return null
        // An unreadable or malformed record reads as null, so prepare treats it like a missing
        // install.
        return runCatching { JSON.decodeFromString(InstalledModpack.serializer(), Files.readString(record)) }.getOrNull()
    }

    /** Whether every installed file is still there at its recorded size. */
    fun looksIntact(profile: OptimisationProfile): Boolean {
        val installed = installed(profile) ?: return false
        val dir = dir(profile)
        // Only sizes are compared, not hashes, which keeps this check cheap; a record with an
        // empty file list counts as intact.
        return installed.files.all { f -> dir.resolve(f.path).let { Files.isRegularFile(it) && Files.size(it) == f.size } }
    }

    /**
     * Brings [profile] to its newest release and returns what to launch. Offline with an intact
     * install, that install is used; offline without one, this throws.
     */
    fun prepare(profile: OptimisationProfile, onProgress: (ModpackProgress) -> Unit): PreparedProfile {
        val dir = dir(profile)
        onProgress(ModpackProgress(ModpackStage.CHECKING))
        val current = installed(profile)
        onProgress(ModpackProgress(ModpackStage.UPDATES))
        val release = try {
            releases.active(profile)
        } catch (e: Exception) {
            // Any exception from the lookup lands here, not only network errors; with no intact
            // install, the cause is wrapped in an IOException.
            if (current != null && looksIntact(profile)) {
                log("${profile.displayName}: couldn't check for updates (${e.message})")
                return PreparedProfile(true, current.version, current.minecraft, current.loaderVersion, dir)
            }
            throw IOException("Can't reach the download service for ${profile.displayName}: ${e.message}", e)
        }
        // Example: the recorded SHA-256 equals the release's and every file has its recorded size,
        // so nothing is downloaded and the release's versions are returned with offline false.
        if (current == null || current.manifestSha256 != release.sha256 || !looksIntact(profile)) {
            install(release, dir, onProgress)
            log("${profile.displayName} ${release.version} installed")
        }
        return PreparedProfile(false, release.version, release.minecraft, release.loaderVersion, dir)
    }

    private fun install(release: ProfileRelease, dir: Path, onProgress: (ModpackProgress) -> Unit) {
        val work = dir.resolve(".update")
        // Clears leftovers of an interrupted update so that stale staged files aren't moved into
        // the profile.
        deleteTree(work)
        val pack = work.resolve("pack.mrpack")
        onProgress(ModpackProgress(ModpackStage.DOWNLOADING, 0, release.fileSize ?: 0))
        downloader.download(release.url, pack)
        val sha256 = Sha256.of(pack)
        // The comparison is exact and case-sensitive; ModpackReleases lowercases the expected
        // hash.
        if (sha256 != release.sha256) throw ChecksumMismatchException("Build ${release.version}: SHA-256 $sha256, expected ${release.sha256}")
        val staging = work.resolve("files")
        val tasks = MrpackIndex.read(pack).tasks(staging)

        onProgress(ModpackProgress(ModpackStage.VERIFYING))
        // relativize maps each task target back to the same relative path under dir. A file whose
        // installed copy matches in size and SHA-1 is copied into staging instead of being
        // downloaded.
        val needed = tasks.filterNot { keep(dir.resolve(staging.relativize(it.target)), it) }
        fetcher.fetchAll(needed) { done, total -> onProgress(ModpackProgress(ModpackStage.DOWNLOADING, done, total)) }
        MrpackIndex.extractOverrides(pack, staging)
        Files.createDirectories(staging.resolve("mods"))

        onProgress(ModpackProgress(ModpackStage.INSTALLING))
        val top = Files.list(staging).use { it.toList() }
        // Each staged top-level entry first deletes its counterpart in dir, so files dropped from
        // the new build inside those folders disappear. Top-level entries the new build lacks are
        // left in place.
        top.forEach { deleteTree(dir.resolve(it.fileName)) }
        top.forEach { Files.move(it, dir.resolve(it.fileName)) }
        // Paths are stored relative to dir and joined with '/', so looksIntact can resolve them
        // back the same way on every platform.
        val files = top.map { dir.resolve(it.fileName) }.flatMap { root ->
            Files.walk(root).use { s -> s.filter { Files.isRegularFile(it) }.toList() }
        }.map { InstalledModpack.InstalledEntry(dir.relativize(it).joinToString("/"), Sha1.of(it), Files.size(it)) }
        val record = InstalledModpack(release.version, release.sha256, release.minecraft, release.loaderVersion, files)
        // The record is written only after the move, so an install that throws before this point
        // leaves installed.json unchanged.
        Files.writeString(dir.resolve(RECORD), JSON.encodeToString(InstalledModpack.serializer(), record))
        deleteTree(work)
    }

    /** Copies the installed copy of a file into staging when it is unchanged; true when kept. */
    private fun keep(old: Path, task: FileTask): Boolean {
        // A negative task size means the size is unknown, so only the hash decides; a task without
        // a SHA-1 is never reused.
        if (!Files.isRegularFile(old) || (task.size >= 0 && Files.size(old) != task.size)) return false
        if (task.sha1 == null || !Sha1.of(old).equals(task.sha1, ignoreCase = true)) return false
        Files.createDirectories(task.target.parent)
        Files.copy(old, task.target, StandardCopyOption.REPLACE_EXISTING)
        return true
    }

    private fun dir(profile: OptimisationProfile): Path = instancesRoot.resolve(".boost").resolve(profile.slug)

    private fun deleteTree(path: Path) {
        if (!Files.exists(path)) return
        // Reverse path order lists children before their parents, so each folder is already empty
        // when it is deleted.
        Files.walk(path).use { s -> s.sorted(Comparator.reverseOrder()).toList() }.forEach(Files::delete)
    }

    private companion object {
        const val RECORD = "installed.json"
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
