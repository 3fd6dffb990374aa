/*
 * Lists resource packs found as folders or .zip files in the pack folder, with name, description,
 * format and size. Each pack is marked enabled when options.txt's resourcePacks JSON array holds
 * its file/<name> entry. setEnabled rewrites that array through OptionsTxt, so the game's other
 * options survive the write; import and icon work on single packs.
 */
package com.talsanix.core.content

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile

/**
 * The resource packs in [dir] and which of them options.txt turns on (its `resourcePacks` list of
 * `file/<name>` entries; the last one is on top).
 */
class ResourcePackManager(private val dir: Path, private val optionsFile: Path) {

    fun list(): List<ResourcePack> {
        if (!Files.isDirectory(dir)) return emptyList()
        val on = selected()
        return Files.list(dir).use { s ->
            s.filter { Files.isDirectory(it) || it.fileName.toString().endsWith(".zip", true) }.toList()
        }.map { path ->
            val meta = runCatching { bytes(path, "pack.mcmeta")?.let { Json.parseToJsonElement(String(it).removePrefix("\uFEFF")) } }
                .getOrNull()?.let { (it as? JsonObject)?.get("pack") as? JsonObject }
            val fileName = path.fileName.toString()
            ResourcePack(
                path = path,
                name = if (Files.isDirectory(path)) fileName else fileName.removeSuffix(".zip").removeSuffix(".ZIP"),
                description = meta?.get("description")?.let(::text).orEmpty().replace(Regex("§."), "").trim(),
                packFormat = (meta?.get("pack_format") as? JsonPrimitive)?.intOrNull,
                sizeBytes = size(path),
                enabled = "file/$fileName" in on,
            )
        }.sortedBy { it.name.lowercase() }
    }

    /** Turns a pack on (on top of the others) or off in options.txt. */
    fun setEnabled(pack: ResourcePack, enabled: Boolean) {
        val options = OptionsTxt.read(optionsFile)
        val entry = "file/${pack.path.fileName}"
        // An absent or unreadable resourcePacks value starts from the vanilla pack alone.
        val packs = list(options["resourcePacks"]) ?: listOf("vanilla")
        // The entry is removed first and appended when enabling, so it lands last, on top. For
        // example, [vanilla, file/A.zip] with B.zip enabled gives [vanilla, file/A.zip,
        // file/B.zip], and enabling A again moves it to the end.
        options["resourcePacks"] = json(packs.filter { it != entry } + if (enabled) listOf(entry) else emptyList())
        // A disabled pack also leaves incompatibleResourcePacks; that key is untouched when absent
        // or not an array.
        if (!enabled) list(options["incompatibleResourcePacks"])?.let { options["incompatibleResourcePacks"] = json(it - entry) }
        OptionsTxt.write(optionsFile, options)
    }

    /** Copies a `.zip` pack into the folder and returns the copy. */
    fun import(file: Path): Path {
        val name = file.fileName.toString()
        require(name.endsWith(".zip", ignoreCase = true)) { "$name isn't a resource pack (.zip)" }
        Files.createDirectories(dir)
        val target = dir.resolve(name)
        // A file of the same name is never overwritten.
        if (Files.exists(target)) throw FileAlreadyExistsException(target.toString(), null, "$name is already installed")
        Files.copy(file, target)
        return target
    }

    /** The pack's `pack.png`. */
    fun icon(pack: ResourcePack): ByteArray? = runCatching { bytes(pack.path, "pack.png") }.getOrNull()

    private fun selected(): List<String> = list(OptionsTxt.read(optionsFile)["resourcePacks"]).orEmpty()

    /**
     * Null when the value is absent or not a JSON array; non-string elements and JSON nulls are
     * dropped.
     */
    private fun list(value: String?): List<String>? =
        value?.let { runCatching { (Json.parseToJsonElement(it) as JsonArray).mapNotNull { e -> (e as? JsonPrimitive)?.contentOrNull } }.getOrNull() }

    private fun json(values: List<String>): String = JsonArray(values.map(::JsonPrimitive)).toString()

    /** A description: plain text or a text component (object, or array of parts). */
    private fun text(e: JsonElement): String = when (e) {
        is JsonPrimitive -> e.contentOrNull.orEmpty()
        is JsonArray -> e.joinToString("") { text(it) }
        is JsonObject -> e["text"]?.let(::text).orEmpty() + (e["extra"]?.let(::text).orEmpty())
    }

    /**
     * Folders are read directly and zips through the named entry; null when the entry doesn't
     * exist.
     */
    private fun bytes(pack: Path, entry: String): ByteArray? =
        if (Files.isDirectory(pack)) pack.resolve(entry).takeIf { Files.isRegularFile(it) }?.let(Files::readAllBytes)
        else ZipFile(pack.toFile()).use { zip -> zip.getEntry(entry)?.let { e -> zip.getInputStream(e).use { it.readBytes() } } }

    private fun size(path: Path): Long =
        if (Files.isDirectory(path)) Files.walk(path).use { s -> s.filter { Files.isRegularFile(it) }.mapToLong { Files.size(it) }.sum() }
        else Files.size(path)

    /**
     * A format missing from the map has no release, so a lookup yields null.
     */
    companion object {
        /** pack_format → the Minecraft release it belongs to. */
        val PACK_FORMATS: Map<Int, String> = mapOf(
            1 to "1.6–1.8", 2 to "1.9–1.10", 3 to "1.11–1.12", 4 to "1.13–1.14", 5 to "1.15–1.16.1",
            6 to "1.16.2–1.16.5", 7 to "1.17", 8 to "1.18", 9 to "1.19–1.19.2", 12 to "1.19.3", 13 to "1.19.4",
            15 to "1.20.1", 18 to "1.20.2", 22 to "1.20.4", 32 to "1.20.6", 34 to "1.21.1", 42 to "1.21.3",
            46 to "1.21.4",
        )
    }
}
