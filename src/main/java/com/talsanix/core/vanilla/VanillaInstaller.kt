/*
 * Downloads everything a Mojang game version needs into the layout. versionJson fetches one
 * version's JSON through the version manifest, and resolve merges it with every version it
 * inherits from. install turns the merged JSON into download tasks for the game jar, libraries,
 * log config and asset objects. It then extracts natives and, for old asset index formats, copies
 * assets into a virtual or resources folder. Every download goes through one FileFetcher, which
 * checks the mirror folder before the web.
 */
package com.talsanix.core.vanilla

import com.talsanix.core.install.Downloader
import com.talsanix.core.launch.Libraries
import com.talsanix.core.launch.MinecraftLayout
import com.talsanix.core.launch.VersionJson
import com.talsanix.core.launch.array
import com.talsanix.core.launch.long
import com.talsanix.core.launch.obj
import com.talsanix.core.launch.readJsonObject
import com.talsanix.core.launch.string
import com.talsanix.core.service.FixAction
import com.talsanix.core.service.FriendlyError
import com.talsanix.core.service.FriendlyException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Mojang's game files in [layout]: version JSONs (through the version manifest), the game jar,
 * libraries and natives, assets and the log config. Present files are kept; a copy under
 * [mirrorRoot] (the official game folder) is used before the web.
 */
class VanillaInstaller(
    private val layout: MinecraftLayout,
    private val downloader: Downloader,
    private val mirrorRoot: Path? = null,
    private val log: (String) -> Unit = {},
) {
    // A single fetcher is shared by every download of this installer, with the mirror as its only
    // extra source and PARALLEL downloads at a time.
    private val fetcher = FileFetcher(downloader, listOfNotNull(mirrorRoot), PARALLEL, log)

    /** [id]'s own version JSON: the stored `versions/<id>/<id>.json`, else fetched through the version manifest and stored. */
    fun versionJson(id: String): JsonObject {
        val file = layout.versionJson(id)
        if (Files.isRegularFile(file)) {
            // The return inside runCatching leaves versionJson with the parsed file; only a parse
            // failure falls through to a fresh download.
            runCatching { return readJsonObject(file) }.onFailure { log("$id.json is damaged; fetching it again") }
        }
        val manifest = layout.versions.resolve("version_manifest_v2.json")
        // When offline, the last stored manifest is used; the failure is rethrown only if none
        // exists.
        runCatching { downloader.download(VERSION_MANIFEST, manifest) }.onFailure { if (!Files.isRegularFile(manifest)) throw it }
        val entry = readJsonObject(manifest).array("versions").orEmpty().map { it.jsonObject }.firstOrNull { it.string("id") == id }
            ?: throw FriendlyException(
                FriendlyError(
                    "Version not found",
                    "Minecraft $id isn't a version Mojang offers. Choose another version and try again.",
                    FixAction.RETRY, "",
                ),
            )
        // The damaged copy is deleted so the fetch writes a new one; the manifest gives no size,
        // hence -1.
        Files.deleteIfExists(file)
        fetcher.fetch(FileTask(entry.string("url")!!, file, entry.string("sha1"), -1, "versions/$id/$id.json"))
        return readJsonObject(file)
    }

    /** [id]'s JSON merged with the versions it inherits from (fetched when missing). */
    fun resolve(id: String): JsonObject {
        // Recurses up the inheritsFrom chain, merging the child over its resolved parent, so
        // "1.12.2-OptiFine_X" comes back with all of 1.12.2's fields.
        val json = versionJson(id)
        val parent = json.string("inheritsFrom") ?: return json
        return VersionJson.merge(json, resolve(parent))
    }

    /**
     * Fetches what the resolved [version] needs to start, checking every file's SHA-1 when [repair];
     * extracts its natives and returns the folder for `${game_assets}`.
     */
    fun install(version: JsonObject, gameDir: Path, repair: Boolean, onProgress: (done: Long, total: Long) -> Unit): Path {
        val id = version.string("id")!!
        // An inheriting version may use another version's jar; the jar is fetched under that id
        // and copied to this id further down.
        val jarId = version.string("jar") ?: id
        val tasks = mutableListOf<FileTask>()
        version.obj("downloads")?.obj("client")?.let { tasks += task(it, layout.versionJar(jarId), "versions/$jarId/$jarId.jar") }
        val libraries = Libraries.files(version)
        // Libraries without a URL have no download and are expected to be on disk already.
        libraries.filter { it.url != null }.forEach {
            tasks += FileTask(it.url!!, layout.library(it.path), it.sha1, it.size, "libraries/${it.path}")
        }
        version.obj("logging")?.obj("client")?.obj("file")?.let { file ->
            val name = file.string("id")!!
            tasks += task(file, layout.assets.resolve("log_configs").resolve(name), "assets/log_configs/$name")
        }
        val assetIndex = version.obj("assetIndex")
        val index = assetIndex?.let {
            val name = "${it.string("id")}.json"
            val indexTask = task(it, layout.assets.resolve("indexes").resolve(name), "assets/indexes/$name")
            // The asset index is fetched on its own first, because the objects to download are
            // read from it; its progress is not reported.
            fetchAll(listOf(indexTask), repair) { _, _ -> }
            readJsonObject(indexTask.target)
        }
        val objects = index?.obj("objects").orEmpty().mapValues { it.value.jsonObject }
        objects.values.forEach { obj ->
            val hash = obj.string("hash")!!
            // Objects are stored by hash, with the first two hex characters as a subfolder: hash
            // "ab12…" becomes "ab/ab12…".
            val path = "${hash.take(2)}/$hash"
            tasks += FileTask(ASSETS + path, layout.assets.resolve("objects").resolve(path), hash, obj.long("size") ?: -1, "assets/objects/$path")
        }
        // Many asset names share one hash, so tasks are made unique by target before fetching.
        fetchAll(tasks.distinctBy { it.target }, repair, onProgress)

        extractNatives(libraries.filter { it.natives }.map { layout.library(it.path) to it.exclude }, layout.natives(id))
        // The jar is copied when this version borrows another's jar and the local copy is missing
        // or differs in size.
        if (jarId != id && Files.isRegularFile(layout.versionJar(jarId)) &&
            (!Files.isRegularFile(layout.versionJar(id)) || Files.size(layout.versionJar(id)) != Files.size(layout.versionJar(jarId)))
        ) {
            Files.copy(layout.versionJar(jarId), layout.versionJar(id), StandardCopyOption.REPLACE_EXISTING)
        }
        val flag = { key: String -> (index?.get(key) as? JsonPrimitive)?.content == "true" }
        // map_to_resources copies assets into the game folder's resources, virtual copies them
        // into assets/virtual/<index id>, and modern indexes return assets directly without
        // copying.
        val gameAssets = when {
            flag("map_to_resources") -> gameDir.resolve("resources")
            flag("virtual") -> layout.assets.resolve("virtual").resolve(assetIndex!!.string("id")!!)
            else -> return layout.assets
        }
        objects.forEach { (name, obj) ->
            val target = gameAssets.resolve(name).normalize()
            val hash = obj.string("hash")!!
            // Existing files are never overwritten, so each name is copied once.
            if (target.startsWith(gameAssets) && !Files.isRegularFile(target)) {
                Files.createDirectories(target.parent)
                Files.copy(layout.assets.resolve("objects").resolve(hash.take(2)).resolve(hash), target)
            }
        }
        return gameAssets
    }

    /** Fetches the [tasks] not yet in place; with [repair], files whose SHA-1 is off are fetched again. */
    private fun fetchAll(tasks: List<FileTask>, repair: Boolean, onProgress: (Long, Long) -> Unit) {
        // Files already in place are skipped; with repair, presence includes a SHA-1 check, and
        // files that fail it are deleted and fetched again.
        val pending = tasks.filterNot { fetcher.isPresent(it, deep = repair) }
        pending.forEach { Files.deleteIfExists(it.target) }
        if (pending.isNotEmpty()) log("Fetching ${pending.size} game file(s)")
        fetcher.fetchAll(pending, onProgress)
    }

    // Unpacks each natives jar into dir, leaving out entries whose names start with one of that
    // jar's exclude prefixes.
    private fun extractNatives(jars: List<Pair<Path, List<String>>>, dir: Path) {
        Files.createDirectories(dir)
        jars.forEach { (jar, exclude) ->
            ZipFile(jar.toFile()).use { zip ->
                zip.entries().asSequence()
                    .filter { entry -> !entry.isDirectory && exclude.none { entry.name.startsWith(it) } }
                    .forEach { entry ->
                        val target = dir.resolve(entry.name).normalize()
                        // An entry resolving outside dir throws IllegalArgumentException and stops
                        // extraction.
                        require(target.startsWith(dir)) { "Invalid natives entry: ${entry.name}" }
                        // Files of matching size are kept; an entry with unknown size (-1) never
                        // matches and is written again.
                        if (Files.isRegularFile(target) && Files.size(target) == entry.size) return@forEach
                        Files.createDirectories(target.parent)
                        zip.getInputStream(entry).use { Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING) }
                    }
            }
        }
    }

    private fun task(download: JsonObject, target: Path, mirrorPath: String) =
        FileTask(download.string("url")!!, target, download.string("sha1"), download.long("size") ?: -1, mirrorPath)

    companion object {
        private const val VERSION_MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"
        private const val ASSETS = "https://resources.download.minecraft.net/"
        /** Game files are many and small: they download side by side, outside the user's parallelism cap. */
        private const val PARALLEL = 16

        /** The task for [id]'s game jar, from its stored version JSON (installers that patch the jar need it first). */
        fun clientJar(layout: MinecraftLayout, id: String): FileTask {
            // Reads the stored version JSON, so versionJson(id) must have run first.
            val client = readJsonObject(layout.versionJson(id)).obj("downloads")?.obj("client")
                ?: throw java.io.IOException("Minecraft $id has no game jar to download")
            return FileTask(client.string("url")!!, layout.versionJar(id), client.string("sha1"), client.long("size") ?: -1, "versions/$id/$id.jar")
        }
    }
}
