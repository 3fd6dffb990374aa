/*
 * Tests the content pages against Modrinth through the same task and action objects the pages
 * call, with both tests sharing one first-run AppController kept in the companion. The first test
 * takes one Fabric 1.21.1 profile through many steps: installing mods with their dependencies,
 * adding Fabric API back, updating, a shader loader, missing dependencies, disabling, trashing,
 * shader and resource packs, Home's counts and a version switch. Each step relies on the files the
 * steps before it left in the mods folder. The second test installs a modpack as a new instance
 * and imports a discovered official installation.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.Await
import com.talsanix.app.TestHome
import com.talsanix.app.TestScene
import com.talsanix.app.state.AppController
import com.talsanix.core.content.FabricApi
import com.talsanix.core.content.ModManager
import com.talsanix.core.content.ResourcePackManager
import com.talsanix.core.content.ShaderLoader
import com.talsanix.core.content.ShaderPackManager
import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.modrinth.ProjectType
import com.talsanix.core.modrinth.ProjectVersion
import com.talsanix.core.modrinth.SortIndex
import com.talsanix.core.vanilla.FileTask
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ContentPagesTest {

    @Test
    fun modsPacksAndShadersThroughThePagesActions() {
        // The default instance is selected first because the modpack test makes its own instance
        // the selected profile, and both tests use the same app.
        app.instances.select(defaultId)
        val choice = VersionChoice("1.21.1", Loader.FABRIC)
        app.instances.setVersion(choice)
        val profile = app.settings.profile!!
        val gameDir = Path.of(profile.gameDir)
        val manager = ModManager(gameDir.resolve("mods"))
        // data() runs the loader afresh on each call, so every step reads the mods folder as the
        // step before it left it.
        fun data() = runBlocking { ModsDataLoader(manager, choice)(this) }
        // Sorting the file names makes comparisons independent of the order the directory lists
        // them in.
        fun files() = Files.list(gameDir.resolve("mods")).use { s -> s.map { it.fileName.toString() }.sorted().toList() }

        // "Find mods": the word finds its mod, and Install brings its required dependency along.
        val hits = search(ProjectType.MOD, "menu", "1.21.1", Loaders.modrinthEffective("fabric"))
        assertEquals(listOf("Mod Menu"), hits.map { it.title })
        // The task runs under the title it is given, and Await.message waits for that title's
        // final message.
        ModsInstallTask(app, hits.single(), choice, gameDir, "Installing Mod Menu for ${profile.name}")()
        assertEquals("Installed Mod Menu and 1 required dependency", Await.message(app, "Installing Mod Menu for ${profile.name}"))
        // The list must hold exactly these two jars: the mod and its one required dependency, each
        // at the version it resolved to.
        assertEquals(listOf("fabric-api-0.100.0+1.21.1.jar", "modmenu-11.0.0+1.21.1.jar"), files())

        // "Add Fabric API" shows once a mod needs it and it is gone.
        Files.delete(gameDir.resolve("mods/fabric-api-0.100.0+1.21.1.jar"))
        assertTrue(FabricApi.missing(data().mods))
        app.tasks.run("Adding Fabric API") { InstallFabricApi(profile.gameDir, choice, app) {}(it) }
        assertEquals("Added fabric-api-0.100.0+1.21.1.jar", Await.message(app, "Adding Fabric API"))

        // "Check for updates" finds the newer Sodium and "Update to 0.6.1" replaces the file.
        val old = app.services.modrinth.versionsFor("sodium", listOf("fabric"), listOf("1.21.1")).last().primaryFile!!
        // last() is the older sodium file, the 0.6.0 jar that is replaced below. It is fetched
        // straight into mods and checked against its sha1 and size, so the update check has
        // something older to find.
        app.services.fetcher().fetch(FileTask(old.url, gameDir.resolve("mods").resolve(old.filename), old.sha1, old.size))
        var updates: Map<Path, ProjectVersion> = emptyMap()
        // CheckModUpdates passes a map keyed by jar path to the callback. UpdateModTask then takes
        // the entry for that jar together with the whole map, and passes an updated map back
        // through the same kind of callback.
        app.tasks.run("Checking mod updates") { CheckModUpdates(data().mods, app, "fabric", "1.21.1") { updates = it }(it) }
        assertEquals("1 update available", Await.message(app, "Checking mod updates"))
        val sodium = data().mods.single { it.id == "sodium" }
        UpdateModTask(app, sodium, updates.getValue(sodium.file), { updates = it }, updates)()
        assertEquals("Sodium updated to 0.6.1", Await.message(app, "Updating Sodium"))
        // The update replaces the jar rather than adding one: 0.6.1 is there and 0.6.0 is gone.
        assertTrue("sodium-0.6.1+1.21.1.jar" in files() && "sodium-0.6.0+1.21.1.jar" !in files())

        // "Install Iris" makes Iris the shader loader; "Download dependencies" brings back a deleted Sodium.
        ShadersInstallTask(app, profile, gameDir)()
        // Only the wait matters here, because detectShaderLoader reads the result from the game
        // directory.
        Await.message(app, "Installing Iris")
        assertEquals(ShaderLoader.IRIS, detectShaderLoader(profile, gameDir))
        Files.delete(gameDir.resolve("mods/sodium-0.6.1+1.21.1.jar"))
        val iris = data().mods.single { it.id == "iris" }
        // missing maps a mod's jar to the ids it needs but lacks, and deleting the 0.6.1 jar makes
        // "sodium" missing for iris.
        assertEquals(listOf("sodium"), data().missing[iris.file])
        InstallMissingTask(app, iris, listOf("sodium"), data()) {}()
        assertEquals("Added Sodium", Await.message(app, "Downloading dependencies for Iris Shaders"))

        // The row's switch renames the jar; with Iris off no shader loader is left.
        manager.disable(iris)
        // Disabling only adds .disabled to the jar's name, and the next line shows that detection
        // then ignores the loader.
        assertTrue("iris-1.8.0+1.21.1.jar.disabled" in files())
        assertEquals(ShaderLoader.NONE, detectShaderLoader(profile, gameDir))
        // data() is read again so that enable gets the entry for the renamed .disabled file.
        manager.enable(data().mods.single { it.id == "iris" })
        // "Remove" moves the jar to the system trash: on Linux the desktops' shared one.
        val menu = gameDir.resolve("mods/modmenu-11.0.0+1.21.1.jar")
        manager.remove(menu)
        // The jar must be gone from mods and present under .local/share/Trash/files in the test
        // home, the freedesktop trash location.
        assertTrue(!Files.exists(menu) && Files.exists(TestHome.dir.resolve(".local/share/Trash/files/${menu.fileName}")))
        // "Find mods" offers it again.
        TestScene { ModsPage(app) }.use { page ->
            page.click("Find mods")
            // page.until waits until search results load and an Install text appears.
            page.until("Install on Mod Menu") { "Install" in page.texts() }
        }

        // A shader pack installs through the browser's Install button and "Use" switches it on.
        val shader = search(ProjectType.SHADER, "sunrise", "1.21.1", null).single()
        // Clicking Install in the composed button starts the same install task the browser starts.
        TestScene { ResourcePacksInstallButton(app, profile, gameDir, shader, ProjectType.SHADER) }.use { it.click("Install") }
        Await.message(app, "Installing Sunrise Shaders for ${profile.name}")
        // Another profile's browser still offers it.
        TestScene { ResourcePacksInstallButton(app, profile.copy(name = "Other"), gameDir, shader, ProjectType.SHADER) }
            .use { assertTrue("Install" in it.texts()) }
        val shaders = ShaderPackManager(gameDir)
        shaders.activate(shaders.list(ShaderLoader.IRIS).single(), ShaderLoader.IRIS)
        assertTrue(shaders.list(ShaderLoader.IRIS).single().active)
        // Activating writes the pack's file name to iris.properties, and activate(null) leaves no
        // pack active.
        assertTrue("shaderPack=Sunrise-1.4.zip" in gameDir.resolve("config/iris.properties").readText())
        shaders.activate(null, ShaderLoader.IRIS)
        assertFalse(shaders.list(ShaderLoader.IRIS).single().active)

        // So does a resource pack, whose switch writes options.txt.
        val pack = search(ProjectType.RESOURCE_PACK, "glass", "1.21.1", null).single()
        TestScene { ResourcePacksInstallButton(app, profile, gameDir, pack) }.use { it.click("Install") }
        Await.message(app, "Installing Clear Glass for ${profile.name}")
        val packs = ResourcePackManager(gameDir.resolve("resourcepacks"), gameDir.resolve("options.txt"))
        val installed = packs.list().single()
        // The description and pack format are read from the downloaded pack.
        assertEquals("Smooth textures" to 34, installed.description to installed.packFormat)
        packs.setEnabled(installed, true)
        assertTrue(packs.list().single().enabled)
        // Enabling adds the pack to options.txt as file/<name>.
        assertTrue("file/ClearGlass-2.0.zip" in gameDir.resolve("options.txt").readText())

        // Home's tiles count what is there.
        val enabled = files().count { it.endsWith(".jar") }
        // enabled counts only names ending in .jar, so a jar left with .disabled would not be
        // counted.
        assertEquals(Counts(enabled, 0, 0, 1), runBlocking { homeCounts(profile) })

        // Another Minecraft version puts these mods away; coming back brings them back.
        val before = files()
        app.instances.setVersion(VersionChoice("1.20.1", Loader.FABRIC))
        assertEquals(emptyList(), files())
        app.instances.setVersion(choice)
        // before is compared as a whole list, so any jar lost or gained over the round trip fails
        // the test.
        assertEquals(before, files())
    }

    @Test
    fun aModpackBecomesAnInstanceAndExistingInstallsAreFoundAndAdded() {
        // single() requires the query to match exactly one modpack.
        val hit = search(ProjectType.MODPACK, "survival", null, null).single()
        assertEquals("https://modrinth.com/modpack/smooth-survival", app.services.modrinth.projectDetails(hit.id).pageUrl)
        val version = app.services.modrinth.versionsFor(hit.id).first()
        val dir = app.instances.newFolder(hit.title)
        app.tasks.run("Installing ${hit.title}") { ModpacksInstallAction(dir, version, app, hit)(it) }
        Await.message(app, "Installing Smooth Survival")
        val pack = app.instances.instances.single { it.gameDir == dir.toString() }
        // The instance records the pack's loader version, 0.17.3, besides the Minecraft version
        // and loader.
        assertEquals(VersionChoice("1.21.1", Loader.FABRIC, "0.17.3"), pack.version)
        assertEquals(pack.id, app.settings.profile?.id)
        listOf("mods/fabric-api-0.100.0+1.21.1.jar", "config/smooth-survival.properties", "config/client-only.properties")
            .forEach { assertTrue(Files.exists(dir.resolve(it)), it) }
        // One file the pack lists, server-watchdog.jar, must not be installed into the instance.
        assertTrue(Files.notExists(dir.resolve("mods/server-watchdog.jar")))

        // "Existing installations": the official folder is found, with its version and world, and added.
        val official = TestHome.dir.resolve(".minecraft")
        // A version JSON and a save folder holding level.dat are what the scan finds: the version
        // becomes 1.20.1 vanilla and worlds becomes 1.
        Files.createDirectories(official.resolve("versions/1.20.1"))
        Files.writeString(official.resolve("versions/1.20.1/1.20.1.json"), "{}")
        Files.createDirectories(official.resolve("saves/Old World"))
        Files.writeString(official.resolve("saves/Old World/level.dat"), "")
        app.instances.discover()
        // discover() scans in the background, so Await.value keeps reading discovered until it
        // returns a value.
        val found = Await.value("the scan") { app.instances.discovered }.single { it.gameDir == official }
        assertEquals(VersionChoice("1.20.1", Loader.VANILLA) to 1, found.version to found.worlds)
        val added = app.instances.import(found)
        // The imported instance points at the official folder itself.
        assertEquals(official.toString(), app.instances.instances.single { it.id == added.id }.gameDir)
    }

    private fun search(type: ProjectType, query: String, minecraft: String?, loader: String?) =
        app.services.modrinth.search(type, query, null, minecraft, loader, SortIndex.RELEVANCE, 0, 20).hits

    private companion object {
        lateinit var app: AppController
        lateinit var defaultId: String

        @JvmStatic
        @BeforeAll
        fun start() {
            app = TestHome.firstRun()
            defaultId = app.settings.profile!!.id
        }
    }
}
