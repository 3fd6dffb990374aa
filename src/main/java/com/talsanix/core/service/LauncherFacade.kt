/*
 * Sits between the launch flow and the services it is given. ensureClientBuild fetches the
 * manifest, checks its signature, decodes it and hands each matching component to the
 * BundleInstaller. javaFor prefers a detected Java and installs one otherwise, and start hands off
 * to the ProcessRunner. verify runs before decoding, so nothing is installed from bytes that
 * failed the check.
 */
package com.talsanix.core.service

import com.talsanix.core.runtime.RuntimeDetector
import java.net.URI
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.Base64
import kotlinx.serialization.json.Json

/**
 * The launcher's own side of a launch: the signed client manifest and its files, a Java where
 * Mojang has none for this computer, and starting the game. A blank [publicKeyBase64] is a
 * development build, which also accepts an unsigned manifest.
 */
class LauncherFacade(
    accountRepository: AccountRepository,
    profileRepository: ProfileRepository,
    settingsRepository: SettingsRepository,
    private val runtimeDetector: RuntimeDetector,
    private val runtimeService: ManagedRuntimeService,
    private val manifestFetcher: ManifestSource,
    private val signatureVerifier: ManifestSignatureVerifier,
    private val bundleInstaller: BundleInstaller,
    private val processRunner: ProcessRunner,
    private val publicKeyBase64: String,
    private val log: (String) -> Unit,
) {
    /**
     * Installs client build [buildId] ("<id>-<version>"; else the manifest's build of that id) from
     * the manifest at [manifestLocation] into [dir]; returns the mod files.
     */
    fun ensureClientBuild(buildId: String, manifestLocation: String, dir: Path): List<Path> {
        // Only a missing file gets the reinstall message; other fetch failures pass out as they
        // are.
        val fetched = try {
            manifestFetcher.fetch(manifestLocation)
        } catch (e: NoSuchFileException) {
            throw FriendlyException(
                FriendlyError(
                    "Fireout Client files are missing",
                    "The client manifest wasn't found ($manifestLocation). Reinstall Fireout Client, or set the manifest address in Settings.",
                    FixAction.REINSTALL, "",
                ),
                e,
            )
        }
        // Checks the exact fetched bytes, so the signature covers what is then parsed.
        verify(fetched)
        // A missing field or bad JSON throws SerializationException, which FriendlyError.from
        // reports as damaged files.
        val manifest = JSON.decodeFromString<ClientManifest>(String(fetched.bytes, Charsets.UTF_8))
        // An exact "<id>-<version>" match comes first; otherwise every component whose id prefixes
        // the build is taken, e.g. "core-2.1" with core 2.0 and core 2.2 listed installs both.
        val components = manifest.components.filter { "${it.id}-${it.version}" == buildId }
            .ifEmpty { manifest.components.filter { buildId.startsWith(it.id + "-") } }
        if (components.isEmpty()) {
            throw FriendlyException(
                FriendlyError("Client build not found", "The client manifest doesn't list $buildId.", FixAction.REINSTALL, ""),
            )
        }
        return components.map { component ->
            log("Checking ${component.id} ${component.version}")
            // Each version gets its own dir/<id>/<version> folder, so versions side by side don't
            // overwrite each other.
            bundleInstaller.install(component, resolve(fetched.base, component.url), dir.resolve(component.id).resolve(component.version))
        }
    }

    /** A Java of [major] for a computer Mojang's runtimes don't cover: one found here, else one installed under [runtimesRoot]. */
    fun javaFor(major: Int, runtimesRoot: Path): Path {
        // Takes the first detection with a matching major, in the detector's order.
        val found = runtimeDetector.detectInstallations().firstOrNull { majorOf(it.version) == major }
        if (found != null) {
            log("Using Java ${found.version} at ${found.path}")
            return Path.of(found.path)
        }
        log("Installing Java $major")
        return runtimeService.install(major, runtimesRoot)
    }

    /** Starts the game: see [ProcessRunner.start]. */
    fun start(command: List<String>, workDir: Path, logFile: Path?, onLog: (String) -> Unit): Process =
        processRunner.start(command, workDir, logFile, onLog)

    private fun verify(manifest: FetchedManifest) {
        if (publicKeyBase64.isBlank()) {
            log("Development build: the client manifest's signature isn't checked")
            return
        }
        // The .sig is read as Base64 text that may hold line breaks and surrounding whitespace;
        // text that doesn't decode counts as no signature.
        val signature = manifest.signature?.let { runCatching { Base64.getMimeDecoder().decode(String(it, Charsets.US_ASCII).trim()) }.getOrNull() }
        // A missing or failing signature throws before anything is installed.
        if (signature == null || !signatureVerifier.verify(manifest.bytes, signature, publicKeyBase64)) {
            throw FriendlyException(
                FriendlyError(
                    "Fireout Client files couldn't be verified",
                    "The client manifest isn't signed by Fireout, so nothing was installed from it. Reinstall Fireout Client, or check the manifest address in Settings.",
                    FixAction.REINSTALL, "",
                ),
            )
        }
    }

    /**
     * E.g. base file:/opt/m/manifest.json and "mods/a.jar" give file:/opt/m/mods/a.jar; the URI
     * built from the path escapes characters such as spaces instead of failing on them.
     */
    private fun resolve(base: URI, url: String): String = when {
        url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:") -> url
        // A local absolute path such as C:\x\a.jar passes through; a string that Path.of rejects
        // counts as not absolute.
        runCatching { Path.of(url).isAbsolute }.getOrDefault(false) -> url
        else -> base.resolve(URI(null, null, url, null)).toString()
    }

    /**
     * Reads "1.8.0_392" as 8 and "17.0.2" as 17; a version that doesn't start with digits gives
     * null and never matches.
     */
    private fun majorOf(version: String): Int? =
        version.removePrefix("1.").split('.', '_', '+', '-').first().toIntOrNull()

    private companion object {
        // Lets manifests carry keys that ClientManifest doesn't declare.
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
