/*
 * Installs a Forge or NeoForge loader the way its installer describes. It fetches the installer
 * jar, reads install_profile.json and the version JSON from it, and gets the libraries, either
 * fetched or unpacked from the jar. It then fills the data variables, runs the client processors
 * with the given Java, and writes the version JSON last. Because that file is written last, an
 * install that fails partway is not seen as present next time. A temporary folder holds the
 * extracted data files and is removed at the end.
 */
package com.talsanix.core.vanilla

import com.talsanix.core.launch.Libraries
import com.talsanix.core.launch.MinecraftLayout
import com.talsanix.core.launch.array
import com.talsanix.core.launch.obj
import com.talsanix.core.launch.string
import com.talsanix.core.update.Sha1
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Runs a Forge (or, with [neoForgeScheme], a NeoForge) installer jar the way its `install_profile.json`
 * describes: fetch the libraries, extract the data files, run the client processors, store the
 * version JSON. Ids: `<mc>-forge-<v>` and `neoforge-<v>`.
 */
class ForgeInstaller(
    private val layout: MinecraftLayout,
    private val fetcher: FileFetcher,
    private val java: JavaTool,
    private val neoForgeMavenBase: String = NEOFORGE_MAVEN,
    private val log: (String) -> Unit = {},
    private val neoForgeScheme: Boolean = false,
) {
    /** Installs loader [loaderVersion] for [minecraft] unless present (or [repair]), running tools on [javaPath]; returns the version id. */
    fun install(minecraft: String, loaderVersion: String, javaPath: Path, repair: Boolean = false): String {
        // For example, Minecraft 1.20.1 with Forge 47.2.0 gives "1.20.1-forge-47.2.0", and
        // NeoForge 21.1.77 gives "neoforge-21.1.77".
        val id = if (neoForgeScheme) "neoforge-$loaderVersion" else "$minecraft-forge-$loaderVersion"
        if (Files.isRegularFile(layout.versionJson(id)) && !repair) return id
        // Forge artifacts are versioned "<mc>-<loader>", while NeoForge artifacts use the loader
        // version alone.
        val full = if (neoForgeScheme) loaderVersion else "$minecraft-$loaderVersion"
        val name = if (neoForgeScheme) "neoforge" else "forge"
        val group = if (neoForgeScheme) "net/neoforged/neoforge" else "net/minecraftforge/forge"
        val base = if (neoForgeScheme) neoForgeMavenBase else FORGE_MAVEN
        val installer = layout.library("$group/$full/$name-$full-installer.jar")
        // The task has no hash or size, so an installer jar already on disk is reused without
        // being checked.
        fetcher.fetch(FileTask("$base/$full/$name-$full-installer.jar", installer))
        log("Installing ${if (neoForgeScheme) "NeoForge" else "Forge"} $loaderVersion")
        val work = Files.createTempDirectory("forge-install")
        try {
            // The zip is closed before the finally block deletes the work folder.
            return ZipFile(installer.toFile()).use { zip -> run(zip, installer, minecraft, javaPath, work) }
        } finally {
            work.toFile().deleteRecursively()
        }
    }

    private fun run(zip: ZipFile, installer: Path, minecraftHint: String, javaPath: Path, work: Path): String {
        // Profile paths may start with "/", but zip entry names don't.
        fun text(name: String) = zip.getEntry(name.removePrefix("/"))?.let { entry -> zip.getInputStream(entry).use { String(it.readBytes(), Charsets.UTF_8) } }
            ?: throw IOException("The installer has no $name")
        val profile = Json.parseToJsonElement(text("install_profile.json")).jsonObject
        // The profile's "json" field names the version JSON entry, with "/version.json" when
        // absent.
        val versionText = text(profile.string("json") ?: "/version.json")
        val version = Json.parseToJsonElement(versionText).jsonObject
        // The profile's own Minecraft version takes precedence over the caller's.
        val minecraft = profile.string("minecraft") ?: minecraftHint

        // A library with a URL becomes a fetch task, with a mirror path under "libraries/". One
        // packed in the installer under "maven/" is unpacked now if it is missing. Anything else
        // is skipped, including packed libraries that are already on disk.
        val tasks = (Libraries.files(profile) + Libraries.files(version)).mapNotNull { library ->
            val target = layout.library(library.path)
            val packed = zip.getEntry("maven/${library.path}")
            when {
                library.url != null -> FileTask(library.url, target, library.sha1, library.size, "libraries/${library.path}")
                packed != null && !Files.isRegularFile(target) -> {
                    Files.createDirectories(target.parent)
                    // Files.copy does not replace, and the target was just found missing.
                    zip.getInputStream(packed).use { Files.copy(it, target) }
                    null
                }
                else -> null
            }
        }
        // The same library can be listed in both files, so tasks are deduplicated by target.
        // Progress is ignored here.
        fetcher.fetchAll(tasks.distinctBy { it.target }) { _, _ -> }
        // MINECRAFT_JAR below points at this client jar, so it must exist before the processors
        // run.
        fetcher.fetch(VanillaInstaller.clientJar(layout, minecraft))

        val vars = mutableMapOf(
            "MINECRAFT_JAR" to layout.versionJar(minecraft).toString(),
            "MINECRAFT_VERSION" to minecraft,
            "SIDE" to "client",
            "ROOT" to layout.root.toString(),
            "INSTALLER" to installer.toString(),
            "LIBRARY_DIR" to layout.libraries.toString(),
        )
        // Each data key has client and server values. Only the client value is used, and keys
        // without one are skipped.
        profile.obj("data").orEmpty().forEach { (key, sides) ->
            val value = (sides as JsonObject).string("client") ?: return@forEach
            vars[key] = when {
                // A value starting with "/" names an entry in the installer. It is extracted into
                // the work folder, and the variable holds the extracted path.
                value.startsWith("/") -> work.resolve(value.removePrefix("/")).also { file ->
                    Files.createDirectories(file.parent)
                    zip.getInputStream(zip.getEntry(value.removePrefix("/"))).use { Files.copy(it, file) }
                }.toString()
                else -> argument(value, emptyMap())
            }
        }
        // A processor without a sides list runs. One with a list runs only when the list includes
        // "client".
        profile.array("processors").orEmpty().map { it.jsonObject }
            .filter { processor -> processor.array("sides")?.any { (it as JsonPrimitive).content == "client" } ?: true }
            .forEach { processor -> process(processor, vars, javaPath) }

        val id = version.string("id")!!
        Files.createDirectories(layout.versionJson(id).parent)
        // Written after every processor has succeeded, which is what makes the presence check in
        // install meaningful.
        Files.writeString(layout.versionJson(id), versionText)
        return id
    }

    private fun process(processor: JsonObject, vars: Map<String, String>, javaPath: Path) {
        // Both each output path and its expected SHA-1 go through argument, so they can use
        // variables such as {ROOT}.
        val outputs = processor.obj("outputs").orEmpty().map { (file, sha1) ->
            Path.of(argument(file, vars)) to argument((sha1 as JsonPrimitive).content, vars)
        }
        // A processor is skipped only when it declares outputs and all of them exist with the
        // expected hashes. One with no outputs always runs.
        if (outputs.isNotEmpty() && outputs.all { (file, sha1) -> Files.isRegularFile(file) && Sha1.of(file).equals(sha1, true) }) return
        val jar = layout.library(Libraries.mavenPath(processor.string("jar")!!))
        // The processor's own jar comes first on the classpath, followed by its listed libraries.
        val classpath = listOf(jar) + processor.array("classpath").orEmpty().map { layout.library(Libraries.mavenPath((it as JsonPrimitive).content)) }
        val args = processor.array("args").orEmpty().map { argument((it as JsonPrimitive).content, vars) }
        java.run(javaPath, classpath, java.mainClassOf(jar), args)
    }

    /** An installer value: `[coords]` is a library path, `'text'` a literal, `{KEY}` a data value. */
    private fun argument(value: String, vars: Map<String, String>): String = when {
        // A bracketed value's coordinates become a path under the libraries folder.
        value.startsWith("[") && value.endsWith("]") -> layout.library(Libraries.mavenPath(value.substring(1, value.length - 1))).toString()
        value.startsWith("'") && value.endsWith("'") -> value.substring(1, value.length - 1)
        else -> PLACEHOLDER.replace(value) { vars[it.groupValues[1]] ?: it.value }
    }

    companion object {
        private const val FORGE_MAVEN = "https://maven.minecraftforge.net/net/minecraftforge/forge"
        private const val NEOFORGE_MAVEN = "https://maven.neoforged.net/releases/net/neoforged/neoforge"
        private val PLACEHOLDER = Regex("""\{([A-Za-z0-9_]+)}""")

        /** The Minecraft version a NeoForge version is for: "21.1.77" → "1.21.1", "21.0.3-beta" → "1.21". */
        fun neoForgeMinecraft(version: String): String {
            // For example, "21.1.77" splits into [21, 1, 77], and "21.0.3-beta" splits into [21,
            // 0, 3, beta].
            val parts = version.split('.', '-')
            // A minor version of "0" is dropped, which is why "21.0.3-beta" gives "1.21" and not
            // "1.21.0".
            val minor = parts.getOrNull(1)?.takeIf { it != "0" }
            return "1.${parts[0]}" + minor?.let { ".$it" }.orEmpty()
        }
    }
}
