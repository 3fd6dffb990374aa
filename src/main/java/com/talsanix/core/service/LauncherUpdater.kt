/*
 * Keeps the launcher itself up to date. check fetches a manifest and its detached signature
 * through the fetcher and verifies them before anything is parsed. It then reports whether the
 * channel's release is newer than this launcher or required by it. download takes that manifest
 * and picks this system's asset by the platform key. It reuses or resumes a file in a directory
 * named after the version and keeps it only after its size, SHA-256 and code signature all pass.
 * startInstall hands the staged file to a separate process, and cleanStaging removes the
 * directories of other versions.
 */
package com.talsanix.core.service

import com.talsanix.core.platform.HostPlatform
import com.talsanix.core.update.ReleaseAsset
import com.talsanix.core.update.ReleaseManifest
import com.talsanix.core.update.ReleaseManifests
import com.talsanix.core.update.Sha256
import com.talsanix.infra.update.Ed25519ManifestSignatureVerifier
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Base64
import kotlin.io.path.extension

/**
 * The launcher's own update: a manifest signed with the build's update key names the newest release of a
 * channel; its installer for this system is downloaded (resuming), checked and staged under
 * `updatesDir/<version>/`, then handed to the OS to install. All calls block.
 */
class LauncherUpdater(
    private val fetcher: RangeFetcher,
    private val updatesDir: Path,
    private val authenticode: AuthenticodeCheck,
    private val log: (String) -> Unit,
    private val verifier: ManifestSignatureVerifier = Ed25519ManifestSignatureVerifier(),
) {
    /**
     * Computed once per instance, and used as the key into each manifest's assets map.
     */
    private val platformKey = ReleaseManifests.platformKey()

    /**
     * Fetches the manifest at [manifestUrl] and its `.sig`, verifies the Ed25519 signature with
     * [publicKeyBase64] and compares the [channel]'s release with [currentVersion]. Throws when updates
     * aren't configured, the signature doesn't match or the server can't be reached.
     */
    fun check(manifestUrl: String, publicKeyBase64: String, channel: String, currentVersion: String): UpdateCheck {
        // A build without an address or key fails here, before any network request is made.
        if (manifestUrl.isBlank() || publicKeyBase64.isBlank()) {
            throw IllegalStateException("Updates aren't configured in this build (no update address or signing key)")
        }
        val bytes = fetcher.fetch(manifestUrl)
        // The signature lives beside the manifest at the same URL plus ".sig". The MIME decoder
        // accepts base64 that is wrapped over several lines or ends in a newline.
        val signatureText = fetcher.fetch("$manifestUrl.sig").decodeToString().trim()
        val signature = runCatching { Base64.getMimeDecoder().decode(signatureText) }
            .getOrElse { throw SecurityException("The update manifest's signature is unreadable; the update was refused") }
        // Verification runs on the raw downloaded bytes before parse, so a manifest that fails the
        // check is never interpreted.
        if (!verifier.verify(bytes, signature, publicKeyBase64)) {
            throw SecurityException("The update manifest's signature doesn't match; the update was refused")
        }
        val manifest = ReleaseManifests.parse(bytes, channel)
        // A positive comparison means the manifest's release is strictly ahead, and an equal
        // version is not offered.
        val newer = ReleaseManifests.compareVersions(manifest.version, currentVersion) > 0
        // Called only for its throw: a newer release with no asset for this platform fails the
        // check instead of failing later in download.
        if (newer) asset(manifest)
        log("Update manifest verified: ${manifest.version} on $channel (this is $currentVersion)")
        // required compares the other way round: a current version of 1.2 against a minimum of 1.3
        // gives a negative result, so required is true.
        return UpdateCheck(
            newer = newer,
            required = ReleaseManifests.compareVersions(currentVersion, manifest.minimumVersion) < 0,
            manifest = manifest,
        )
    }

    /** The size of this system's download. */
    fun totalBytes(manifest: ReleaseManifest): Long = asset(manifest).size

    /**
     * Downloads this system's installer to `updatesDir/<version>/<name>.part`, continuing a cut download,
     * checks its size, SHA-256 and code signature, and gives it its final name.
     */
    fun download(manifest: ReleaseManifest, onProgress: (done: Long, total: Long) -> Unit, cancelled: () -> Boolean): StagedUpdate {
        val asset = asset(manifest)
        // Directory and file names pass through safeName, so a version or URL cannot point outside
        // updatesDir.
        val dir = updatesDir.resolve(safeName(manifest.version))
        val target = dir.resolve(fileName(asset, manifest.version))
        // A complete, matching file from an earlier run is reused without downloading. It still
        // goes through staged, so its code signature is checked again.
        if (Files.isRegularFile(target) && Files.size(target) == asset.size && Sha256.of(target).equals(asset.sha256, true)) {
            return staged(manifest.version, target)
        }
        Files.createDirectories(dir)
        val part = dir.resolve("${target.fileName}.part")
        // A part file longer than the asset cannot be resumed into a match, so it is deleted and
        // the download starts over.
        if (Files.exists(part) && Files.size(part) > asset.size) Files.delete(part)
        // A part file that already has exactly the asset's size skips the fetch and goes straight
        // to the size and hash checks below.
        if (!Files.exists(part) || Files.size(part) < asset.size) {
            if (Files.exists(part)) log("Resuming the ${manifest.version} update at ${Files.size(part)} bytes")
            fetcher.download(asset.url, part, { onProgress(it, asset.size) }, cancelled)
        }
        val size = Files.size(part)
        // A short file is kept, so the next call resumes from its current length.
        if (size < asset.size) throw IOException("The update download stopped early ($size of ${asset.size} bytes); try again to resume")
        // A complete file whose hash does not match is deleted, because resuming into it could
        // never produce a match.
        if (size > asset.size || !Sha256.of(part).equals(asset.sha256, true)) {
            Files.delete(part)
            throw SecurityException("The downloaded update doesn't match its manifest (size or SHA-256) and was deleted")
        }
        // The file gets its final name only after the hash check. REPLACE_EXISTING overwrites a
        // target that failed the reuse check above.
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING)
        return staged(manifest.version, target)
    }

    /** Deletes every staged version but [keepVersion]; null deletes them all. */
    fun cleanStaging(keepVersion: String?) {
        // With no staging directory there is nothing to clean.
        if (!Files.isDirectory(updatesDir)) return
        // The use block closes the directory stream before any deletion. Entries are compared with
        // safeName of the kept version because download names the directories that way.
        Files.list(updatesDir).use { it.toList() }
            .filter { keepVersion == null || it.fileName.toString() != safeName(keepVersion) }
            .forEach { entry -> runCatching { entry.toFile().deleteRecursively() }.onFailure { log("Couldn't remove $entry: ${it.message}") } }
    }

    /**
     * Starts the installer of [staged] apart from this process, logging to [log]: on Windows it waits
     * for [parentPid] to exit and runs the .msi or .exe; on macOS the file opens in Finder; on Linux it
     * goes to the desktop's opener. Throws when nothing could be started.
     */
    fun startInstall(staged: StagedUpdate, parentPid: Long, log: Path) {
        val file = staged.file.toAbsolutePath().toString()
        val command = when (HostPlatform.current) {
            HostPlatform.WINDOWS -> {
                // PowerShell single-quoted strings escape a quote by doubling it, so a path such
                // as O'Neil becomes 'O''Neil'.
                val quoted = "'" + file.replace("'", "''") + "'"
                // An .msi goes to msiexec with the path wrapped in double quotes inside its
                // argument. /passive shows progress without asking questions, and /norestart stops
                // a reboot.
                val run = if (staged.file.extension.equals("msi", true)) {
                    "Start-Process -FilePath 'msiexec.exe' -ArgumentList @('/i', ('\"' + $quoted + '\"'), '/passive', '/norestart') -Wait"
                } else {
                    "Start-Process -FilePath $quoted -Wait"
                }
                // Wait-Process holds the install until the launcher with parentPid exits.
                // SilentlyContinue lets the script go on if that process is already gone.
                val script = "Wait-Process -Id $parentPid -ErrorAction SilentlyContinue; $run"
                // PowerShell's -EncodedCommand takes base64 of UTF-16LE text, which avoids quoting
                // the script on the command line.
                val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
                listOf("powershell", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden", "-EncodedCommand", encoded)
            }
            HostPlatform.MAC -> listOf("open", file)
            // The first opener whose program is found on PATH gets the file appended as its last
            // argument, for example "gio open /path/file".
            HostPlatform.LINUX -> LINUX_OPENERS.firstOrNull { onPath(it.first()) }?.plus(file)
                ?: throw IOException("No program to open $file was found (${LINUX_OPENERS.joinToString { it.first() }})")
        }
        // The log parameter shadows the class's log callback, which is why this.log is used below.
        Files.createDirectories(log.toAbsolutePath().parent)
        // Output and errors are appended to the log file, and stdin comes from the null device, so
        // the child neither blocks on input nor writes to this process.
        ProcessBuilder(command)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile()))
            .redirectInput(ProcessBuilder.Redirect.from(File(if (HostPlatform.current.isWindows) "NUL" else "/dev/null")))
            .start()
        this.log("Started the ${staged.version} installer: ${command.first()}")
    }

    private fun staged(version: String, file: Path): StagedUpdate {
        // A file that fails the code-signature check is deleted, so neither a later reuse nor
        // startInstall can pick it up.
        if (!authenticode.check(file)) {
            Files.deleteIfExists(file)
            throw SecurityException("The update's code signature isn't valid; it was deleted")
        }
        return StagedUpdate(version, file)
    }

    /**
     * Throws when the manifest has no download for this platform's key.
     */
    private fun asset(manifest: ReleaseManifest): ReleaseAsset =
        manifest.assets[platformKey] ?: throw IllegalStateException("Update ${manifest.version} has no download for this system ($platformKey)")

    /** The asset's file name from its URL, kept to safe characters. */
    private fun fileName(asset: ReleaseAsset, version: String): String =
        safeName(asset.url.substringBefore('?').substringAfterLast('/')).ifBlank { "FireoutClient-$version" }

    /**
     * Any character outside letters, digits and ._+- becomes an underscore, and leading dots are
     * dropped. For example "../x" becomes ".._x" and then "_x".
     */
    private fun safeName(name: String): String = name.replace(Regex("[^A-Za-z0-9._+-]"), "_").trimStart('.')

    /**
     * Scans every PATH entry for an executable with the program's name. An entry that is not a
     * valid path counts as not found instead of throwing.
     */
    private fun onPath(program: String): Boolean =
        System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotBlank() }
            .any { runCatching { Files.isExecutable(Path.of(it, program)) }.getOrDefault(false) }

    private companion object {
        /** The desktop's "open with the default program", in the order tried. */
        val LINUX_OPENERS = listOf(listOf("xdg-open"), listOf("gio", "open"))
    }
}
