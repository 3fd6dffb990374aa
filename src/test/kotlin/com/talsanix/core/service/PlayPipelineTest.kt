package com.talsanix.core.service

import com.talsanix.core.catalog.CachedText
import com.talsanix.core.catalog.VersionCatalog
import com.talsanix.core.launch.DownloadedVersions
import com.talsanix.core.launch.MinecraftLayout
import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.model.Loader
import com.talsanix.core.model.LocalAccount
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.vanilla.FabricInstaller
import com.talsanix.core.vanilla.FileFetcher
import com.talsanix.core.vanilla.ForgeInstaller
import com.talsanix.core.vanilla.JavaRuntimeInstaller
import com.talsanix.core.vanilla.JavaTool
import com.talsanix.core.vanilla.OptiFineInstaller
import com.talsanix.core.vanilla.VanillaInstaller
import com.talsanix.infra.download.HybridDownloader
import com.talsanix.infra.download.OkHttpDownloader
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import okhttp3.OkHttpClient

/** Launches through the pipeline as AppServices.playPipeline builds it, against the stand-in hosts (./test). */
class PlayPipelineTest {
    @field:TempDir
    lateinit var root: Path
    private val layout by lazy { MinecraftLayout(root.resolve("minecraft")) }
    private val account = LocalAccount("a", "Steve")

    private fun pipeline(): PlayPipeline {
        val downloader = HybridDownloader(OkHttpDownloader(OkHttpClient()))
        val fetcher = FileFetcher(downloader, mirrorRoots = listOf(root.resolve("official")), maxConcurrent = 4)
        val java = JavaTool {}
        val installers = GameInstallers(
            vanilla = VanillaInstaller(layout, downloader, mirrorRoot = root.resolve("official")) {},
            fabric = FabricInstaller(layout, downloader, mirrorRoot = root.resolve("official")) {},
            forge = ForgeInstaller(layout, fetcher, java, log = {}),
            neoForge = ForgeInstaller(
                layout, fetcher, java,
                neoForgeMavenBase = "https://maven.neoforged.net/releases/net/neoforged/neoforge",
                log = {},
                neoForgeScheme = true,
            ),
            optiFine = OptiFineInstaller(layout, fetcher, java) {},
            javaRuntime = JavaRuntimeInstaller(root.resolve("runtimes/mojang"), downloader, log = {}),
            fetcher = fetcher,
            catalog = VersionCatalog(CachedText(root.resolve("cache"), downloader)),
        )
        return PlayPipeline(testFacade(root, ""), installers, layout, root, log = {})
    }

    private fun profile(version: VersionChoice) = LaunchProfile(
        name = version.label, accountId = "a", gameDir = root.resolve("instances/${version.loader}").toString(),
        clientBuildId = "adclient-0.1.4", version = version,
    )

    /** Starts [version] and returns the stand-in game's lines up to "running", read from the log or from [logFile]. */
    private fun play(version: VersionChoice, logFile: Path? = null): List<String> {
        val lines = LinkedBlockingQueue<String>()
        val steps = mutableListOf<PlayStep>()
        // Only the launcher's own client reads the manifest: these launches get one that isn't there.
        val request = PlayRequest(profile(version), account, manifest = root.resolve("none.json").toString(), repair = false, gameLogFile = logFile)
        val process = pipeline().run(request, { steps += it.step }, lines::add)
        try {
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
            while (logFile != null && System.nanoTime() < deadline && !(Files.isRegularFile(logFile) && "running" in Files.readAllLines(logFile))) {
                Thread.sleep(100)
            }
            val read = if (logFile == null) generateSequence { lines.poll(60, TimeUnit.SECONDS) } else Files.readAllLines(logFile).asSequence()
            val out = read.takeWhile { it != "running" }.toList()
            assertEquals(PlayStep.STARTING, steps.last(), out.joinToString("\n"))
            assertTrue("arg --username Steve" in out && "arg --gameDir ${request.profile.gameDir}" in out, out.joinToString("\n"))
            return out
        } finally {
            process.destroy()
        }
    }

    @Test
    fun `NeoForge and OptiFine install from the stand-ins and start the game, and count as downloaded`() {
        assertTrue("arg --fml.neoForgeVersion 21.1.209" in play(VersionChoice("1.21.1", Loader.NEOFORGE, "21.1.209")))
        val gameLog = root.resolve("instances/OPTIFINE/logs/ad-launcher-output.log")
        assertTrue("arg --tweakClass optifine.OptiFineTweaker" in play(VersionChoice("1.21.1", Loader.OPTIFINE, "HD_U_J1"), logFile = gameLog))

        val downloaded = DownloadedVersions.scan(layout)
        val all = listOf(
            VersionChoice("1.21.1", Loader.VANILLA), VersionChoice("1.21.1", Loader.NEOFORGE), VersionChoice("1.21.1", Loader.NEOFORGE, "21.1.209"),
            VersionChoice("1.21.1", Loader.OPTIFINE, "HD_U_J1"), VersionChoice("1.21.1", Loader.OPTIFINE),
        )
        assertEquals(all, all.filter(downloaded::isDownloaded))
        assertFalse(downloaded.isDownloaded(VersionChoice("1.21.1", Loader.NEOFORGE, "21.1.211")) || downloaded.isDownloaded(VersionChoice("1.21.1", Loader.FORGE)))
    }
}
