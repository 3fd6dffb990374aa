package com.talsanix.core.modrinth

import com.talsanix.core.content.FabricApi
import com.talsanix.core.content.ModManager
import com.talsanix.core.content.ResourcePackManager
import com.talsanix.core.content.ShaderLoader
import com.talsanix.core.content.ShaderPackManager
import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.update.Sha1
import com.talsanix.core.vanilla.FileFetcher
import com.talsanix.core.vanilla.FileTask
import com.talsanix.infra.download.OkHttpApi
import com.talsanix.infra.download.OkHttpDownloader
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import okhttp3.OkHttpClient
import org.junit.jupiter.api.io.TempDir

/** Installs from the Modrinth stand-in of stubs/. */
class ModrinthInstallTest {
    @TempDir
    lateinit var game: Path

    private val http = OkHttpClient()
    private val modrinth = ModrinthClient(OkHttpApi(http, "test"))
    private val fetcher = FileFetcher(OkHttpDownloader(http), maxConcurrent = 2)
    private val installer = ContentInstaller(modrinth, fetcher)
    private val choice = VersionChoice("1.21.1", Loader.FABRIC)
    private val mods get() = game.resolve("mods")

    private fun names(dir: Path): Set<String> = Files.list(dir).use { s -> s.map { it.fileName.toString() }.toList().toSet() }

    @Test
    fun `a search finds a mod, and installing it brings its required dependency`() {
        val hits = modrinth.search(ProjectType.MOD, "shader", null, "1.21.1", "fabric", SortIndex.RELEVANCE, 0, 20)
        assertEquals(listOf("iris"), hits.hits.map { it.slug })
        assertTrue("optimization" in modrinth.categories(ProjectType.MOD))
        val hit = hits.hits.single()
        val files = installer.install(hit.id, hit.title, ProjectType.MOD, choice, game) {}
        assertEquals(listOf("Iris Shaders" to false, "Sodium" to true), files.map { it.title to it.dependency })
        assertEquals(setOf("iris", "sodium"), ModManager(mods).list().map { it.id }.toSet())

        assertEquals("fabric-api-0.100.0+1.21.1.jar", FabricApi.ensure(game, choice, installer)?.fileName.toString())
        assertNull(FabricApi.ensure(game, choice, installer))
        // Fabric API is there now, so Mod Menu comes alone.
        assertEquals(listOf("Mod Menu"), installer.install("modmenu", "Mod Menu", ProjectType.MOD, choice, game) {}.map { it.title })
        assertFailsWith<IllegalStateException> { installer.install("iris", "Iris", ProjectType.MOD, VersionChoice("1.19.2", Loader.FABRIC), game) {} }
    }

    @Test
    fun `missing dependencies are found by slug, and an update replaces the jar`() {
        Files.createDirectories(mods)
        ZipOutputStream(Files.newOutputStream(mods.resolve("local.jar"))).use { z ->
            z.putNextEntry(ZipEntry("fabric.mod.json"))
            z.write("""{"id":"local","version":"1","depends":{"modmenu":"*","no-such-mod":"*"}}""".toByteArray())
        }
        val manager = ModManager(mods)
        val missing = manager.missingDependencies(manager.list()).values.single()
        val result = installer.installDependencies(mods.resolve("local.jar"), missing, listOf(mods.resolve("local.jar")), choice, game) {}
        assertEquals(listOf("Mod Menu", "Fabric API"), result.installed.map { it.title })
        assertEquals(listOf("no-such-mod"), result.notFound)

        val (newest, older) = modrinth.versionsFor("sodium", listOf("fabric"), listOf("1.21.1"))
        val old = older.primaryFile!!.let { f -> mods.resolve(f.filename).also { fetcher.fetch(FileTask(f.url, it, f.sha1, f.size)) } }
        val off = manager.setEnabled(old, false)
        val sha = Sha1.of(off)
        assertEquals(older.id, modrinth.identify(listOf(sha)).getValue(sha).id)
        val latest = modrinth.latestFor(listOf(sha), listOf("fabric"), listOf("1.21.1")).getValue(sha)
        assertEquals(newest.id, latest.id)
        installer.update(off, latest)
        assertFalse(Files.exists(off))
        assertEquals("0.6.1", manager.list().single { it.id == "sodium" }.let { assertFalse(it.enabled); it.version.substringBefore('+') })
    }

    @Test
    fun `a resource pack and a shader pack install and switch on`() {
        val pack = modrinth.search(ProjectType.RESOURCE_PACK, "", null, "1.21.1", null, null, 0, 10).hits.single()
        installer.install(pack.id, pack.title, ProjectType.RESOURCE_PACK, choice, game) {}
        val packs = ResourcePackManager(game.resolve("resourcepacks"), game.resolve("options.txt"))
        val installed = packs.list().single()
        assertEquals(Triple("ClearGlass-2.0", "Smooth textures", 34), Triple(installed.name, installed.description, installed.packFormat))
        packs.setEnabled(installed, true)
        assertTrue(packs.list().single().enabled)
        assertEquals("resourcePacks:[\"vanilla\",\"file/ClearGlass-2.0.zip\"]", Files.readAllLines(game.resolve("options.txt")).single())
        assertTrue(packs.icon(installed)!!.isNotEmpty())

        val shader = modrinth.search(ProjectType.SHADER, "shadows", null, "1.21.1", null, SortIndex.DOWNLOADS, 0, 10).hits.single()
        installer.install(shader.id, shader.title, ProjectType.SHADER, choice, game) {}
        val shaders = ShaderPackManager(game)
        shaders.activate(shaders.list(ShaderLoader.IRIS).single(), ShaderLoader.IRIS)
        assertEquals(listOf("Sunrise-1.4" to true), shaders.list(ShaderLoader.IRIS).map { it.name to it.active })
        assertTrue("shaderPack=Sunrise-1.4.zip" in Files.readString(game.resolve("config/iris.properties")))
        shaders.activate(null, ShaderLoader.IRIS)
        assertFalse(shaders.list(ShaderLoader.IRIS).single().active)
    }

    @Test
    fun `a modpack installs with its overrides, skipping server-only files`() {
        val hit = modrinth.search(ProjectType.MODPACK, "survival", null, null, null, SortIndex.FOLLOWS, 0, 10).hits.single()
        assertEquals("https://modrinth.com/modpack/smooth-survival", modrinth.projectDetails(hit.id).pageUrl)
        val file = modrinth.versionsFor(hit.id).single().primaryFile!!
        val mrpack = game.resolve(file.filename).also { fetcher.fetch(FileTask(file.url, it, file.sha1, file.size)) }
        val dir = game.resolve("instance")
        val plan = MrpackInstaller(fetcher).install(mrpack, dir) { _, _ -> }
        assertEquals(VersionChoice("1.21.1", Loader.FABRIC, "0.17.3"), plan.version)
        assertEquals(2, names(dir.resolve("mods")).size)
        assertEquals(setOf("smooth-survival.properties", "client-only.properties"), names(dir.resolve("config")))
        assertEquals("renderDistance:10\n", Files.readString(dir.resolve("options.txt")))
        assertFailsWith<IllegalArgumentException> { MrpackIndex.inside(dir, "../escape.txt") }
    }
}
