/*
 * Exercises ContentInstaller against the Modrinth API over OkHttp, with FileFetcher fetching at
 * most two files at a time into a temporary game folder for Fabric 1.21.1. The first test covers
 * dependencies: FabricApi.ensure installs only once, install returns the projects it placed, a
 * game version with no build fails, and installDependencies reads a local jar's fabric.mod.json to
 * install what is missing and name what no project serves. The second test covers updating a
 * disabled mod in place.
 */
package com.talsanix.core.modrinth

import com.talsanix.core.content.FabricApi
import com.talsanix.core.content.ModManager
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

/** Installs from the Modrinth stand-in of stubs/: the branches the Mods page's own installs don't take. */
class ModrinthInstallTest {
    @TempDir
    lateinit var game: Path

    private val http = OkHttpClient()
    private val modrinth = ModrinthClient(OkHttpApi(http, "test"))
    private val fetcher = FileFetcher(OkHttpDownloader(http), maxConcurrent = 2)
    private val installer = ContentInstaller(modrinth, fetcher)
    private val choice = VersionChoice("1.21.1", Loader.FABRIC)
    /**
     * A getter, so it always resolves against the folder injected for the running test.
     */
    private val mods get() = game.resolve("mods")

    @Test
    fun `a dependency already there comes once, one nobody serves is named, and no build for the version fails`() {
        assertTrue("optimization" in modrinth.categories(ProjectType.MOD))
        assertEquals("fabric-api-0.100.0+1.21.1.jar", FabricApi.ensure(game, choice, installer)?.fileName.toString())
        // Fabric API is already in mods, so the second call installs nothing and returns null.
        assertNull(FabricApi.ensure(game, choice, installer))
        // Only Mod Menu is reported; going by the test's name, a dependency already present is not
        // fetched again.
        assertEquals(listOf("Mod Menu"), installer.install("modmenu", "Mod Menu", ProjectType.MOD, choice, game) {}.map { it.title })
        // No Iris build exists for Fabric 1.19.2, so install throws IllegalStateException.
        assertFailsWith<IllegalStateException> { installer.install("iris", "Iris", ProjectType.MOD, VersionChoice("1.19.2", Loader.FABRIC), game) {} }

        // The jar holds only fabric.mod.json. It depends on sodium, which is missing, on modmenu,
        // which is installed, and on an id no project has.
        ZipOutputStream(Files.newOutputStream(mods.resolve("local.jar"))).use { z ->
            z.putNextEntry(ZipEntry("fabric.mod.json"))
            z.write("""{"id":"local","version":"1","depends":{"sodium":"*","modmenu":"*","no-such-mod":"*"}}""".toByteArray())
        }
        val manager = ModManager(mods)
        // single() holds because only local.jar has missing dependencies.
        val missing = manager.missingDependencies(manager.list()).values.single()
        // The installed jar files are passed in, and result.installed shows only Sodium, so
        // modmenu is not installed again.
        val result = installer.installDependencies(mods.resolve("local.jar"), missing, manager.list().map { it.file }, choice, game) {}
        assertEquals(listOf("Sodium"), result.installed.map { it.title })
        assertEquals(listOf("no-such-mod"), result.notFound)
        // A modpack's files can't be placed outside its instance.
        assertFailsWith<IllegalArgumentException> { MrpackIndex.inside(game, "../escape.txt") }
    }

    @Test
    fun `an update of a turned-off mod replaces its jar and keeps it off`() {
        Files.createDirectories(mods)
        // The first two builds are taken as newest and older; latestFor later returns the first
        // one.
        val (newest, older) = modrinth.versionsFor("sodium", listOf("fabric"), listOf("1.21.1"))
        // The older build's primary file is fetched with its SHA-1 and size checked.
        val old = older.primaryFile!!.let { f -> mods.resolve(f.filename).also { fetcher.fetch(FileTask(f.url, it, f.sha1, f.size)) } }
        val manager = ModManager(mods)
        // setEnabled returns the disabled file's new path, and every later lookup uses that path.
        val off = manager.setEnabled(old, false)
        // The hash of the disabled file still identifies the older version, so turning a mod off
        // leaves its bytes unchanged.
        val sha = Sha1.of(off)
        assertEquals(older.id, modrinth.identify(listOf(sha)).getValue(sha).id)
        val latest = modrinth.latestFor(listOf(sha), listOf("fabric"), listOf("1.21.1")).getValue(sha)
        assertEquals(newest.id, latest.id)
        // update removes the old disabled file, and the new jar must also be off.
        installer.update(off, latest)
        assertFalse(Files.exists(off))
        // Only the part before '+' is compared, so any build suffix is ignored.
        assertEquals("0.6.1", manager.list().single { it.id == "sodium" }.let { assertFalse(it.enabled); it.version.substringBefore('+') })
    }
}
