package com.talsanix.core.service

import com.talsanix.core.model.LauncherSettings
import com.talsanix.core.runtime.DetectedJava
import com.talsanix.core.runtime.RuntimeDetector
import com.talsanix.infra.diag.ProcessRunnerImpl
import com.talsanix.infra.download.HybridDownloader
import com.talsanix.infra.download.OkHttpDownloader
import com.talsanix.infra.install.FileInstaller
import com.talsanix.infra.runtime.ManagedRuntimeServiceImpl
import com.talsanix.infra.storage.JsonInstallationRepository
import com.talsanix.infra.update.Ed25519ManifestSignatureVerifier
import com.talsanix.infra.update.HttpManifestSource
import com.talsanix.infra.update.HybridManifestSource
import java.nio.file.Path
import okhttp3.OkHttpClient

/** The facade as AppServices wires it, over [root]; the repositories it never reads stay unused. */
fun testFacade(root: Path, key: String, log: (String) -> Unit = {}): LauncherFacade {
    val client = OkHttpClient()
    val downloader = HybridDownloader(OkHttpDownloader(client))
    val unused = object : AccountRepository, ProfileRepository, SettingsRepository {
        override fun load() = throw UnsupportedOperationException()
        override fun save(state: AccountState) = Unit
        override fun save(state: ProfileState) = Unit
        override fun get() = throw UnsupportedOperationException()
        override fun save(settings: LauncherSettings) = Unit
    }
    return LauncherFacade(
        accountRepository = unused, profileRepository = unused, settingsRepository = unused,
        runtimeDetector = object : RuntimeDetector { override fun detectInstallations() = emptyList<DetectedJava>() },
        runtimeService = ManagedRuntimeServiceImpl(downloader),
        manifestFetcher = HybridManifestSource(HttpManifestSource(client)),
        signatureVerifier = Ed25519ManifestSignatureVerifier(),
        bundleInstaller = FileInstaller(downloader, JsonInstallationRepository(root.resolve("installed-components.json"))),
        processRunner = ProcessRunnerImpl(),
        publicKeyBase64 = key,
        log = log,
    )
}
