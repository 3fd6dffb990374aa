/*
 * Installs OptiFine in three steps: download its installer jar from optifine.net, run the jar's
 * own patcher on the game jar to produce a library, then write a version JSON that inherits from
 * the game version and starts through launchwrapper with the OptiFine tweaker. The game version's
 * JSON must already be stored, because clientJar and the argument lookup both read it. The version
 * JSON is written last and also serves as the "already installed" marker.
 */
package com.talsanix.core.vanilla

import com.talsanix.core.launch.MinecraftLayout
import com.talsanix.core.launch.readJsonObject
import com.talsanix.core.launch.string
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * OptiFine as a launchwrapper version `<mc>-OptiFine_<edition>`: the OptiFine jar from optifine.net is
 * patched against the game jar by its own `optifine.Patcher` into a library, and a version JSON
 * inheriting from the game version starts it through its tweaker.
 */
class OptiFineInstaller(
    private val layout: MinecraftLayout,
    private val fetcher: FileFetcher,
    private val java: JavaTool,
    private val log: (String) -> Unit = {},
) {
    /** Installs [edition] (e.g. "HD_U_J1") for [minecraft] unless present (or [repair]), patching on [javaPath]; returns the version id. */
    fun install(minecraft: String, edition: String, javaPath: Path, repair: Boolean = false): String {
        // For example Minecraft 1.12.2 with edition HD_U_J1 gives the id
        // "1.12.2-OptiFine_HD_U_J1".
        val id = "$minecraft-OptiFine_$edition"
        val json = layout.versionJson(id)
        // An existing version JSON means the install finished, because it is written last; repair
        // forces a rerun.
        if (Files.isRegularFile(json) && !repair) return id
        log("Installing OptiFine $edition for Minecraft $minecraft")
        val build = "${minecraft}_$edition"
        val dir = layout.library("optifine/OptiFine/$build")
        val download = dir.resolve("OptiFine_$build.jar")
        if (!Files.isRegularFile(download)) {
            // The download takes two requests: an adloadx page is saved, and the real downloadx
            // link is read out of its HTML.
            val page = dir.resolve("download.html")
            Files.deleteIfExists(page)
            fetcher.fetch(FileTask("$SITE/adloadx?f=OptiFine_$build.jar", page))
            // Links in the HTML escape '&' as "&amp;", which is undone before the request.
            val link = DOWNLOAD_LINK.find(Files.readString(page))?.value?.replace("&amp;", "&")
            // The page is deleted before the null check, so a failed lookup leaves nothing behind.
            Files.deleteIfExists(page)
            if (link == null) throw IOException("optifine.net offers no OptiFine $edition for Minecraft $minecraft")
            fetcher.fetch(FileTask("$SITE/$link", download))
        }
        // The patcher needs the vanilla game jar, and clientJar reads it from the stored
        // game-version JSON.
        fetcher.fetch(VanillaInstaller.clientJar(layout, minecraft))
        val library = dir.resolve("OptiFine-$build.jar")
        // The patcher runs from the OptiFine jar and takes three arguments: the game jar, the
        // OptiFine jar and the output library path.
        java.run(javaPath, listOf(download), "optifine.Patcher", listOf(layout.versionJar(minecraft), download, library).map { it.toString() })

        // Some OptiFine jars bundle their own launchwrapper, named by launchwrapper-of.txt; it is
        // copied into the libraries, and without it wrapper is null.
        val wrapper = ZipFile(download.toFile()).use { zip ->
            val version = zip.getEntry("launchwrapper-of.txt")?.let { entry -> zip.getInputStream(entry).use { String(it.readBytes(), Charsets.UTF_8).trim() } }
                ?: return@use null
            val target = layout.library("optifine/launchwrapper-of/$version/launchwrapper-of-$version.jar")
            Files.createDirectories(target.parent)
            zip.getInputStream(zip.getEntry("launchwrapper-of-$version.jar")).use { Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING) }
            version
        }
        // Older versions keep one minecraftArguments string, so the tweaker is appended to it;
        // newer ones take it as separate entries of arguments.game.
        val legacyArguments = readJsonObject(layout.versionJson(minecraft)).string("minecraftArguments")
        val version: JsonObject = buildJsonObject {
            put("id", id)
            put("inheritsFrom", minecraft)
            put("type", "release")
            put("mainClass", "net.minecraft.launchwrapper.Launch")
            putJsonArray("libraries") {
                // The name follows library coordinates, so it resolves to the OptiFine-<build>.jar
                // the patcher wrote.
                addJsonObject { put("name", "optifine:OptiFine:$build") }
                addJsonObject {
                    if (wrapper != null) {
                        put("name", "optifine:launchwrapper-of:$wrapper")
                    } else {
                        // Without a bundled launchwrapper, launchwrapper 1.12 is downloaded from
                        // Mojang's library server.
                        put("name", "net.minecraft:launchwrapper:1.12")
                        put("url", "https://libraries.minecraft.net/")
                    }
                }
            }
            if (legacyArguments != null) {
                put("minecraftArguments", "$legacyArguments $TWEAK_ARGUMENTS")
            } else {
                putJsonObject("arguments") { putJsonArray("game") { TWEAK_ARGUMENTS.split(' ').forEach { add(it) } } }
            }
        }
        Files.createDirectories(json.parent)
        // Written only after every earlier step succeeded, so an interrupted install runs again on
        // the next call.
        Files.writeString(json, version.toString())
        return id
    }

    private companion object {
        const val SITE = "https://optifine.net"
        const val TWEAK_ARGUMENTS = "--tweakClass optifine.OptiFineTweaker"
        val DOWNLOAD_LINK = Regex("""downloadx\?f=[^"'\s>]+""")
    }
}
