package com.talsanix.core.service

import com.talsanix.core.runtime.DetectedJava
import com.talsanix.core.runtime.RuntimeDetector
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
import java.nio.file.Path
import okhttp3.OkHttpClient

/** The facade as AppServices wires it, with its files under [root] and no Java found on the computer. */
fun testFacade(root: Path, key: String): LauncherFacade {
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
