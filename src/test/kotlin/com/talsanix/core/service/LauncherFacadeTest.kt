/*
 * Checks LauncherFacade.ensureClientBuild, which installs a client build's components from a
 * manifest only when a detached Ed25519 signature over the manifest's exact bytes verifies with
 * the configured public key. Each test makes a fresh key pair, and the manifest's one component
 * points at a local mod file with its SHA-256. A refusal surfaces as a FriendlyException with
 * REINSTALL. An accepted install is recorded in installed-components.json and reused later without
 * downloading again.
 */
package com.talsanix.core.service

import com.talsanix.core.runtime.DetectedJava
import com.talsanix.core.runtime.RuntimeDetector
import com.talsanix.core.update.Sha256
import com.talsanix.infra.diag.ProcessRunnerImpl
import com.talsanix.infra.download.HybridDownloader
import com.talsanix.infra.download.OkHttpDownloader
import com.talsanix.infra.install.FileInstaller
import com.talsanix.infra.runtime.ManagedRuntimeServiceImpl
import com.talsanix.infra.storage.JsonAccountRepository
import com.talsanix.infra.storage.JsonInstallationRepository
import com.talsanix.infra.storage.JsonProfileRepository
import com.talsanix.infra.storage.JsonSettingsRepository
import com.talsanix.infra.update.Ed25519ManifestSignatureVerifier
import com.talsanix.infra.update.HttpManifestSource
import com.talsanix.infra.update.HybridManifestSource
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import okhttp3.OkHttpClient
import org.junit.jupiter.api.io.TempDir

class LauncherFacadeTest {
    @field:TempDir
    lateinit var root: Path

    /** The facade as AppServices wires it, with its files under [root] and no Java found on the computer. */
    private fun facade(key: String): LauncherFacade {
        val client = OkHttpClient()
        val downloader = HybridDownloader(OkHttpDownloader(client))
        return LauncherFacade(
            accountRepository = JsonAccountRepository(root.resolve("accounts.json")),
            profileRepository = JsonProfileRepository(root.resolve("profiles.json")),
            settingsRepository = JsonSettingsRepository(root.resolve("launcher-settings.json")),
            runtimeDetector = object : RuntimeDetector { override fun detectInstallations() = emptyList<DetectedJava>() },
            runtimeService = ManagedRuntimeServiceImpl(downloader),
            manifestFetcher = HybridManifestSource(HttpManifestSource(client)),
            signatureVerifier = Ed25519ManifestSignatureVerifier(),
            bundleInstaller = FileInstaller(downloader, JsonInstallationRepository(root.resolve("installed-components.json"))),
            processRunner = ProcessRunnerImpl(),
            publicKeyBase64 = key,
            log = {},
        )
    }

    @Test
    fun `the client manifest must carry the build key's signature`() {
        val pack = Files.createDirectories(root.resolve("pack/mods"))
        // "mod bytes" is 9 bytes long, which matches the size 9 written in the manifest.
        val mod = Files.write(pack.resolve("adclient.jar"), "mod bytes".toByteArray())
        val manifest = root.resolve("pack/manifest.json")
        // The component url is relative and resolves against the manifest's own folder,
        // pack/mods/adclient.jar.
        Files.writeString(
            manifest,
            """{"components": [{"id": "adclient", "version": "0.1.4", "url": "mods/adclient.jar", "sha256": "${Sha256.of(mod)}", "size": 9}]}""",
        )
        val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // The key is Base64 of the X.509-encoded public key, the form the facade takes as
        // publicKeyBase64.
        val key = Base64.getEncoder().encodeToString(keys.public.encoded)
        // Signs with the private key and returns Base64, the form read from the .sig file next to
        // the manifest.
        fun sign(bytes: ByteArray) = Signature.getInstance("Ed25519").run {
            initSign(keys.private)
            update(bytes)
            Base64.getEncoder().encodeToString(sign())
        }
        val signed = facade(key)
        val components = root.resolve("components")
        // Returns the mapped error so each refusal can be checked for its FixAction.
        fun refused() = FriendlyError.from(
            assertFailsWith<FriendlyException> { signed.ensureClientBuild("adclient-0.1.4", manifest.toString(), components) },
        )

        assertEquals(FixAction.REINSTALL, refused().action, "unsigned")
        // The signature sits beside the manifest under its name plus ".sig"; here it is valid but
        // covers different bytes.
        Files.writeString(root.resolve("pack/manifest.json.sig"), sign("{}".toByteArray()))
        assertEquals(FixAction.REINSTALL, refused().action, "signed over other bytes")
        // Neither refusal creates the components folder.
        assertTrue(Files.notExists(components))

        Files.writeString(root.resolve("pack/manifest.json.sig"), sign(Files.readAllBytes(manifest)))
        // The manifest can be given as a file URI as well as a plain path.
        val installed = signed.ensureClientBuild("adclient-0.1.4", manifest.toUri().toString(), components).single()
        assertEquals("mod bytes", Files.readString(installed))
        assertTrue(Files.readString(root.resolve("installed-components.json")).contains(installed.toString()))
        // With the source file gone, the next call can only succeed by keeping the recorded copy.
        Files.delete(mod)
        assertEquals(installed, signed.ensureClientBuild("adclient-0.1.4", manifest.toString(), components).single(), "recorded and intact: kept")


        // An empty key and a manifest that doesn't exist also end in REINSTALL.
        val missing = FriendlyError.from(
            assertFailsWith<FriendlyException> { facade("").ensureClientBuild("adclient-0.1.4", root.resolve("none.json").toString(), components) },
        )
        assertEquals(FixAction.REINSTALL, missing.action)
    }
}
