package com.talsanix.app

import com.talsanix.core.activity.ActivityLog
import com.talsanix.core.auth.AuthHttp
import com.talsanix.core.auth.MemoryTokenVault
import com.talsanix.core.auth.MicrosoftAuth
import com.talsanix.core.auth.TokenVault
import com.talsanix.core.backup.BackupService
import com.talsanix.core.catalog.CachedText
import com.talsanix.core.catalog.VersionCatalog
import com.talsanix.core.hosting.HostedWorlds
import com.talsanix.core.hosting.ServerInstaller
import com.talsanix.core.hosting.net.Playit
import com.talsanix.core.hosting.net.ReachabilityCheck
import com.talsanix.core.model.LauncherSettings
import com.talsanix.core.modpacks.ModpackInstaller
import com.talsanix.core.modpacks.ModpackReleases
import com.talsanix.core.modrinth.ContentInstaller
import com.talsanix.core.modrinth.ModrinthClient
import com.talsanix.core.modrinth.MrpackInstaller
import com.talsanix.core.platform.HostPlatform
import com.talsanix.core.service.AccountService
import com.talsanix.core.service.GameInstallers
import com.talsanix.core.service.LauncherFacade
import com.talsanix.core.service.LauncherUpdater
import com.talsanix.core.service.PlayPipeline
import com.talsanix.core.service.ProfileService
import com.talsanix.core.service.SettingsService
import com.talsanix.core.skin.SkinCatalog
import com.talsanix.core.skin.SkinShare
import com.talsanix.core.update.Sha256
import com.talsanix.core.vanilla.FabricInstaller
import com.talsanix.core.vanilla.FileFetcher
import com.talsanix.core.vanilla.ForgeInstaller
import com.talsanix.core.vanilla.JavaRuntimeInstaller
import com.talsanix.core.vanilla.JavaTool
import com.talsanix.core.vanilla.OptiFineInstaller
import com.talsanix.core.vanilla.VanillaInstaller
import com.talsanix.infra.auth.DpapiTokenVault
import com.talsanix.infra.auth.KeychainTokenVault
import com.talsanix.infra.auth.OkHttpAuthHttp
import com.talsanix.infra.diag.ProcessRunnerImpl
import com.talsanix.infra.download.HybridDownloader
import com.talsanix.infra.download.OkHttpApi
import com.talsanix.infra.download.OkHttpDownloader
import com.talsanix.infra.install.FileInstaller
import com.talsanix.infra.runtime.ManagedRuntimeServiceImpl
import com.talsanix.infra.runtime.RuntimeDetectors
import com.talsanix.infra.storage.JsonAccountRepository
import com.talsanix.infra.storage.JsonInstallationRepository
import com.talsanix.infra.storage.JsonProfileRepository
import com.talsanix.infra.storage.JsonSettingsRepository
import com.talsanix.infra.update.Ed25519ManifestSignatureVerifier
import com.talsanix.infra.update.HttpManifestSource
import com.talsanix.infra.update.HybridManifestSource
import com.talsanix.infra.update.OkHttpRangeFetcher
import com.talsanix.infra.update.PowerShellAuthenticodeCheck

import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.zip.ZipInputStream

import okhttp3.OkHttpClient

/**
 * Process-scoped wiring of the concrete infrastructure implementations into the service graph, built
 * once around a single shared HTTP client.
 */
class AppServices(val log: LauncherLog) {

    /** One shared HTTP client for all downloads and the update service. */
    private val okHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(Duration.ofSeconds(CONNECT_TIMEOUT_S))
            .readTimeout(Duration.ofSeconds(READ_TIMEOUT_S))
            .build()

    /** The shared download engine: [HybridDownloader] over [OkHttpDownloader]. */
    val downloader =
        HybridDownloader(OkHttpDownloader(okHttpClient))
    /**
     * This same repository instance is handed to the facade's FileInstaller, so installs recorded
     * there are visible here.
     */
    val installationRepository = JsonInstallationRepository(AppPaths.installedComponentsFile)
    val accountService = AccountService(JsonAccountRepository(AppPaths.accountsFile))
    private val profileRepository = JsonProfileRepository(AppPaths.profilesFile)
    val profileService = ProfileService(profileRepository)
    /**
     * The default downloads folder sits under the launcher root.
     */
    val defaultSettings = LauncherSettings.default(AppPaths.launcherRoot.resolve("downloads"))
    val settingsService = SettingsService(JsonSettingsRepository(AppPaths.settingsFile), defaultSettings)

    /** The online launcher facade over the repositories, runtimes and signed manifest pipeline. */
    val facade = LauncherFacade(
        accountRepository = JsonAccountRepository(AppPaths.accountsFile),
        profileRepository = profileRepository,
        settingsRepository = settingsService,
        runtimeDetector = RuntimeDetectors.forCurrent(),
        runtimeService = ManagedRuntimeServiceImpl(downloader),
        manifestFetcher = HybridManifestSource(HttpManifestSource(okHttpClient)),
        signatureVerifier = Ed25519ManifestSignatureVerifier(),
        bundleInstaller = FileInstaller(downloader, installationRepository),
        processRunner = ProcessRunnerImpl(),
        publicKeyBase64 = BuildInfo.manifestPublicKeyBase64,
        log = { log.add(it) },
    )

    /** The on-disk activity log. */
    val activity = ActivityLog(AppPaths.activityFile)

    /** The cached version catalog. */
    val catalog = VersionCatalog(CachedText(AppPaths.launcherRoot.resolve("cache"), downloader))

    /**
     * This uses the same client and user agent as authHttp below. Only the updater sends a
     * different agent.
     */
    private val api = OkHttpApi(okHttpClient, userAgent = "Fireout-Client/0.1.4 (Minecraft launcher)")

    val authHttp: AuthHttp =
        OkHttpAuthHttp(okHttpClient, userAgent = "Fireout-Client/0.1.4 (Minecraft launcher)")

    /** Microsoft sign-in ([MicrosoftAuth]) plus the platform token vault. */
    val microsoft = MicrosoftAuth(authHttp, BuildInfo.msClientId)
    /**
     * Construction failure on any platform, such as a vault that cannot initialise, falls back to
     * an in-memory vault. Sign-ins are then not kept across restarts.
     */
    val tokenVault: TokenVault =
        runCatching {
            val platform = HostPlatform.current
            when {
                platform.isWindows -> DpapiTokenVault(AppPaths.tokenVaultFile)
                platform.isMac -> KeychainTokenVault()
                // Other platforms: a sign-in lasts for the session (never a plaintext file).
                else -> MemoryTokenVault()
            }
        }.getOrElse { e ->
            log.add("Secure sign-in storage unavailable (${e.message}); sign-ins last until Fireout closes")
            MemoryTokenVault()
        }

    /** Modpack release discovery and the installer that turns a release into an instance. */
    val modpackReleases = ModpackReleases(authHttp, BuildInfo.supabaseUrl, BuildInfo.supabasePublishableKey)
    /**
     * Installed modpacks become instances under instancesRoot.
     */
    val modpackInstaller =
        ModpackInstaller(modpackReleases, downloader, AppPaths.instancesRoot, { log.add(it) })

    /** Modrinth client and the skin catalog for browsing. */
    val modrinth = ModrinthClient(api)
    /**
     * Skins are cached beside the version catalog's cache, under cache/skins.
     */
    val skins = SkinCatalog(api, downloader, AppPaths.launcherRoot.resolve("cache").resolve("skins"))
    /** Snapshot/restore engine for backups. */
    val backups = BackupService(AppPaths.backupsDir)
    /** Hosted worlds rest on [backups]. */
    val hostedWorlds = HostedWorlds(AppPaths.hostingRoot, backups)
    /** Mojang Java runtime components. */
    val javaRuntimes =
        JavaRuntimeInstaller(AppPaths.launcherRoot.resolve("runtimes").resolve("mojang"), downloader, log = log::add)
    /** Skin sharing, with its local state in `skin-share.json`. */
    val skinShare =
        SkinShare(authHttp, BuildInfo.supabaseUrl, BuildInfo.supabasePublishableKey, AppPaths.dataRoot.resolve("skin-share.json"))

    /** Playit host-tunnel lifecycle. */
    val playit = Playit(authHttp, AppPaths.hostingRoot.resolve("playit"))

    /** Reachability probes. */
    val reachability = ReachabilityCheck(
        authHttp = authHttp,
        supabaseUrl = BuildInfo.supabaseUrl,
        publishableKey = BuildInfo.supabasePublishableKey,
    )

    /** The launcher's config files: profiles, settings and accounts. */
    val configFiles: List<Path> =
        listOf(
            AppPaths.profilesFile,
            AppPaths.settingsFile,
            AppPaths.accountsFile,
        )

    /**
     * Self-updater ([updater]): a downloaded update stages under the launcher root's `updates` folder
     * and is Authenticode-checked via [PowerShellAuthenticodeCheck].
     */
    val updater: LauncherUpdater = LauncherUpdater(
        fetcher = OkHttpRangeFetcher(okHttpClient, userAgent = "Fireout-Client/0.1.4 (updater)"),
        updatesDir = AppPaths.launcherRoot.resolve("updates"),
        authenticode = PowerShellAuthenticodeCheck(),
        log = { log.add(it) },
    )

    /**
     * The installer collaborators a launch can need (vanilla/Fabric/Forge/NeoForge/OptiFine files +
     * Mojang Java runtime), scoped to the launcher's Minecraft layout.
     */
    private fun installers(parallelism: Int): GameInstallers {
        // Installers are built fresh on each playPipeline call, so each launch gets its own
        // parallelism.
        val layout = AppPaths.minecraftLayout
        // Unlike fetcher(), this fetcher includes the official Minecraft root as a mirror. One
        // instance is shared by Forge, NeoForge, OptiFine and GameInstallers.
        val fetcher = FileFetcher(downloader, mirrorRoots = listOf(AppPaths.officialMinecraftRoot), maxConcurrent = parallelism) { log.add(it) }
        val java = JavaTool { log.add(it) }
        // Vanilla and Fabric take downloader directly, so the parallelism cap reaches only the
        // fetcher-based installers.
        return GameInstallers(
            vanilla = VanillaInstaller(layout, downloader, mirrorRoot = AppPaths.officialMinecraftRoot) { log.add(it) },
            fabric = FabricInstaller(layout, downloader, mirrorRoot = AppPaths.officialMinecraftRoot) { log.add(it) },
            forge = ForgeInstaller(layout, fetcher, java, log = { log.add(it) }),
            neoForge = ForgeInstaller(
                layout, fetcher, java,
                neoForgeMavenBase = "https://maven.neoforged.net/releases/net/neoforged/neoforge",
                log = { log.add(it) },
                neoForgeScheme = true,
            ),
            optiFine = OptiFineInstaller(layout, fetcher, java) { log.add(it) },
            javaRuntime = JavaRuntimeInstaller(
                AppPaths.launcherRoot.resolve("runtimes").resolve("mojang"), downloader,
                log = { log.add(it) },
            ),
            fetcher = fetcher,
            catalog = catalog,
        )
    }

    /**
     * A fresh [FileFetcher] for content installs: shared [downloader] transport with a per-operation
     * [parallelism] cap.
     */
    fun fetcher(
        parallelism: Int = settingsService.get().maxConcurrentDownloads,
    ): FileFetcher =
        FileFetcher(downloader, mirrorRoots = emptyList(), maxConcurrent = parallelism) { log.add(it) }

    /**
     * Each call builds a new fetcher from the current maxConcurrentDownloads, so a settings change
     * applies to the next install.
     */
    fun contentInstaller(): ContentInstaller = ContentInstaller(modrinth, fetcher())

    /**
     * This also gets a fresh fetcher at the current download setting.
     */
    fun mrpackInstaller(): MrpackInstaller = MrpackInstaller(fetcher())

    /**
     * This uses its own VanillaInstaller over the same Minecraft layout as launches, so server and
     * client share downloaded files.
     */
    fun serverInstaller(): ServerInstaller = ServerInstaller(
        VanillaInstaller(AppPaths.minecraftLayout, downloader, mirrorRoot = AppPaths.officialMinecraftRoot) { log.add(it) },
        downloader,
    ) { log.add(it) }

    /** Builds the launch orchestrator at the caller's download [parallelism]. */
    fun playPipeline(
        parallelism: Int,
    ): PlayPipeline = PlayPipeline(
        facade = facade,
        installers = installers(parallelism),
        layout = AppPaths.minecraftLayout,
        launcherRoot = AppPaths.launcherRoot,
        log = { log.add(it) },
    )

    /**
     * The manifest location the facade reads: a non-blank Settings override wins; else, in a dev build with
     * a `local-dev/manifest.json` in the working directory, that file is used. Otherwise the bundled offline
     * pack's manifest is used.
     */
    fun manifestLocation(): String {
        // Trimming makes a whitespace-only override count as blank, so "  " falls through to the
        // dev or bundled manifest.
        val override = settingsService.get().manifestUrlOverride.trim()
        // This path is relative to the process working directory, not the launcher root.
        val devManifest = Path.of(System.getProperty("user.dir")).resolve("local-dev").resolve("manifest.json")
        return when {
            override.isNotBlank() -> override
            BuildInfo.isDevBuild && Files.exists(devManifest) -> devManifest.toString()
            else -> AppPaths.bundledOfflineManifest.toString()
        }
    }

    /**
     * Unpacks the offline pack baked into the jar ([BUNDLE]) into the bundled offline root. Does nothing
     * when no pack is bundled, or when the manifest exists and the recorded SHA-256 matches the bundled pack.
     */
    fun ensureBundledOfflinePack() {
        // Normalize before the prefix check: zip entries are attacker-influenceable (zip-slip, e.g.
        // "../../.."), and a raw resolve() string like "/pack/../../x" does NOT start with "/pack".
        val extractRoot = AppPaths.bundledOfflineRoot.normalize()
        val versionFile = extractRoot.resolve(".bundle-sha256")
        // Hashing reads the whole resource and closes the stream. A null here means the jar has no
        // pack.
        val bundledSha256 = javaClass.classLoader.getResourceAsStream(BUNDLE)?.use { Sha256.of(it) }
        if (bundledSha256 == null) return // no baked pack — nothing to unpack
        // Both conditions must hold. A missing or unreadable marker gives null through
        // runCatching, which never equals the hash, so the pack is unpacked again.
        val unpacked = Files.exists(AppPaths.bundledOfflineManifest) &&
            runCatching { Files.readString(versionFile) }.getOrNull() == bundledSha256
        if (unpacked) return
        log.add("Unpacking the built-in game files")
        // A second stream is needed because hashing used up the first. The resource was found just
        // above, since a missing one already returned.
        javaClass.classLoader.getResourceAsStream(BUNDLE)!!.use {
            ZipInputStream(it).use { zip ->
                extractAll(zip, extractRoot)
            }
        }
        // The marker is written only after every entry has extracted. An interrupted or rejected
        // unpack leaves no matching marker, so the next call unpacks again.
        Files.writeString(versionFile, bundledSha256)
    }

    /** Extracts every entry of [zip] under [root], rejecting entries that would land outside it. */
    private fun extractAll(zip: ZipInputStream, root: Path) {
        var entry = zip.nextEntry
        while (entry != null) {
            // The entry name is resolved and normalized before the check, and root arrives already
            // normalized, so "a/../../b" under /r becomes /b and fails. Path.startsWith compares
            // whole name elements, so /rx does not count as inside /r.
            val dest = root.resolve(entry.name).normalize()
            // A rejected entry throws IllegalArgumentException and stops the whole unpack. Files
            // written before it stay, and the marker is not written.
            require(dest.startsWith(root)) { "Invalid offline bundle entry: ${entry.name}" }
            if (entry.isDirectory) {
                Files.createDirectories(dest)
            } else {
                // File entries can appear without their directory entries, so parents are created
                // here. dest lies under root, so its parent is non-null.
                Files.createDirectories(dest.parent)
                // newOutputStream truncates an existing file, so a re-unpack overwrites stale
                // copies. Files absent from the new pack are left in place. copyTo stops at the
                // end of the current entry.
                Files.newOutputStream(dest).use { out -> zip.copyTo(out) }
            }
            zip.closeEntry()
            entry = zip.nextEntry
        }
    }

    private companion object {
        /** The offline pack resource baked into the jar. */
        const val BUNDLE = "offline-bundle.zip"
        /** HTTP connect and read timeouts, in seconds. */
        const val CONNECT_TIMEOUT_S = 10L
        /**
         * These timeouts apply to every request on the shared client, including sign-in, manifest
         * and update range fetches.
         */
        const val READ_TIMEOUT_S = 30L
    }
}
