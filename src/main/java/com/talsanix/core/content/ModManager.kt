/*
 * Manages one instance's mods folder. list hands each file to read, which opens the jar and lets
 * parse try Fabric, Quilt, then NeoForge or Forge metadata, following nested jars for the extra
 * ids they supply. A jar that fails to parse falls back to its file name. Enabling and disabling
 * are renames, so one file is the same ModInfo in either state. warnings and missingDependencies
 * work only on ModInfo lists already read and never touch files.
 */
package com.talsanix.core.content

import com.talsanix.core.model.Loader
import com.talsanix.core.platform.Trash
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.tomlj.Toml
import org.tomlj.TomlArray
import org.tomlj.TomlTable
import java.awt.Desktop
import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.Manifest
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * The mods folder of one instance: reads each jar's metadata (`fabric.mod.json`, `quilt.mod.json`,
 * `META-INF/mods.toml`, `META-INF/neoforge.mods.toml`), turns mods on and off by renaming
 * `x.jar` ↔ `x.jar.disabled`, adds and removes files and finds what's wrong with the set.
 */
class ModManager(private val modsDir: Path) {

    /** The `.jar` and `.jar.disabled` files directly in the folder, by name. */
    fun list(): List<ModInfo> {
        if (!Files.isDirectory(modsDir)) return emptyList()
        // Only regular files directly in the folder are read, so subfolders are ignored.
        val files = Files.list(modsDir).use { s -> s.filter { Files.isRegularFile(it) && isModFile(it) }.toList() }
        // Sorted by lowercase display name, then by file name, so copies with the same name stay
        // in a fixed order.
        return files.map(::read).sortedWith(compareBy({ it.name.lowercase() }, { it.file.fileName.toString() }))
    }

    /** The file's metadata; a jar that can't be read gives its file name and no dependencies. */
    fun read(file: Path): ModInfo {
        // Any failure opening or parsing the jar leaves meta null, and the file name fallbacks
        // below apply.
        val meta = runCatching {
            ZipFile(file.toFile()).use { zip ->
                val names = zip.entries().asSequence().map { it.name }.toList()
                parse(names) { name -> zip.getEntry(name)?.let { e -> zip.getInputStream(e).use { it.readBytes() } } }
            }
        }.getOrNull()
        val fileName = file.fileName.toString()
        // For example, "sodium.jar.disabled" gives the stem "sodium", used as the id when there is
        // no metadata.
        val stem = fileName.removeSuffix(DISABLED).removeSuffix(".jar")
        // Without metadata the loader is VANILLA, which runsOn accepts on every profile, and the
        // side is "both".
        return ModInfo(
            file = file,
            id = meta?.id ?: stem,
            name = meta?.name?.takeIf { it.isNotBlank() } ?: fileName,
            version = meta?.version.orEmpty(),
            description = meta?.description.orEmpty(),
            enabled = !fileName.endsWith(DISABLED),
            loader = meta?.loader ?: Loader.VANILLA,
            side = meta?.side ?: "both",
            depends = meta?.depends.orEmpty(),
            provides = meta?.provides.orEmpty(),
            iconData = meta?.icon,
            sizeBytes = Files.size(file),
        )
    }

    /** The icon named in the mod's metadata, if the jar has one. */
    fun icon(mod: ModInfo): ByteArray? = mod.iconData

    /** Copies a `.jar` into the folder and returns the copy. */
    fun import(file: Path): Path {
        val name = file.fileName.toString()
        require(name.endsWith(".jar", ignoreCase = true)) { "$name isn't a mod file (.jar)" }
        Files.createDirectories(modsDir)
        val target = modsDir.resolve(name)
        // A disabled copy also blocks the import, so that enabling it later can't collide with the
        // new file.
        if (Files.exists(target) || Files.exists(modsDir.resolve(name + DISABLED))) {
            throw FileAlreadyExistsException(target.toString(), null, "$name is already in the mods folder")
        }
        // Files.copy is called without a replace option, so an existing target makes it fail
        // rather than overwrite.
        Files.copy(file, target)
        return target
    }

    /** Moves the file to the system trash; throws when the system can't. */
    fun remove(file: Path) {
        val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
        // && binds tighter than ||, so Trash.move is tried only when the desktop route is
        // unavailable or returns false.
        val moved = desktop != null && desktop.isSupported(Desktop.Action.MOVE_TO_TRASH) && desktop.moveToTrash(file.toFile()) ||
            Trash.move(file)
        if (!moved) throw IOException("Couldn't move ${file.fileName} to the trash")
    }

    /** Renames `x.jar` ↔ `x.jar.disabled` and returns the new path. */
    fun setEnabled(file: Path, enabled: Boolean): Path {
        val name = file.fileName.toString()
        // A file already in the requested state comes back unchanged. For example, "x.jar" with
        // enabled true has no ".disabled" suffix, false differs from true, and the method returns.
        if (name.endsWith(DISABLED) != enabled) return file
        val target = file.resolveSibling(if (enabled) name.removeSuffix(DISABLED) else name + DISABLED)
        // Refuses to overwrite an existing file of the target name.
        if (Files.exists(target)) throw IOException("Couldn't rename $name: ${target.fileName} is already there")
        try {
            Files.move(file, target)
        } catch (e: IOException) {
            // The original exception is kept as the cause.
            throw IOException("Couldn't rename $name. Close Minecraft first.", e)
        }
        return target
    }

    fun setEnabled(mod: ModInfo, enabled: Boolean): Path = setEnabled(mod.file, enabled)

    fun enable(mod: ModInfo): Path = setEnabled(mod.file, true)

    fun disable(mod: ModInfo): Path = setEnabled(mod.file, false)

    /** What's wrong with the enabled mods for a profile of [loader] and [minecraft]. */
    fun warnings(mods: List<ModInfo>, loader: Loader, minecraft: String): List<ModWarning> {
        val enabled = mods.filter { it.enabled }
        // missingDependencies filters enabled mods itself, so it gets the full list.
        val missing = missingDependencies(mods)
        val byId = enabled.groupBy { it.id }
        val out = mutableListOf<ModWarning>()
        for (mod in enabled) {
            if (!runsOn(mod.loader, loader, minecraft)) {
                out += ModWarning(mod.file, "Made for ${mod.loader.label}, but this profile uses ${loader.label}")
            }
            // The Minecraft dependency may be one range or a list of alternatives.
            val ranges = when (val mc = mod.depends["minecraft"]) {
                null -> emptyList()
                is List<*> -> mc.map { it.toString() }
                else -> listOf(mc.toString())
            }
            // Warns only when every range is a definite false; a null from VersionRange (one it
            // can't judge) raises no warning.
            if (ranges.isNotEmpty() && ranges.all { VersionRange.matches(it, minecraft) == false }) {
                out += ModWarning(mod.file, "Made for Minecraft ${ranges.joinToString(" or ")}, not $minecraft")
            }
            // Each copy of a duplicated id warns about every other copy, so a pair gives two
            // warnings.
            byId[mod.id].orEmpty().filter { it.file != mod.file }.forEach {
                out += ModWarning(mod.file, "Same mod as ${it.file.fileName}: keep only one")
            }
            missing[mod.file]?.let { out += ModWarning(mod.file, "Needs ${it.joinToString()}, which isn't installed") }
            if (mod.side == "server") out += ModWarning(mod.file, "A server-only mod: the game doesn't use it")
        }
        return out
    }

    /** Per enabled mod: the required mod ids no enabled mod provides. */
    fun missingDependencies(mods: List<ModInfo>): Map<Path, List<String>> {
        val enabled = mods.filter { it.enabled }
        // A mod's own id and everything it provides, nested jars included, satisfy dependencies.
        val provided = enabled.flatMap { listOf(it.id) + it.provides }.toSet()
        // With Fabric API present, any "fabric-" dependency counts as met, since those are its
        // modules.
        val fabricApi = "fabric-api" in provided || "fabric" in provided
        // Mods with nothing missing are dropped by the filterValues below.
        return enabled.associate { mod ->
            mod.file to mod.depends.keys.filter { id ->
                id !in provided && id !in PLATFORM && !(fabricApi && id.startsWith("fabric-"))
            }
        }.filterValues { it.isNotEmpty() }
    }

    /**
     * Forge mods are accepted on NeoForge only for Minecraft 1.20.1.
     */
    private fun runsOn(mod: Loader, profile: Loader, minecraft: String): Boolean =
        mod == Loader.VANILLA || mod == profile ||
            (mod == Loader.FORGE && profile == Loader.NEOFORGE && minecraft == "1.20.1")

    /** What one jar's metadata says; [icon] holds the icon's bytes. */
    private class Meta(
        val id: String,
        val name: String,
        val version: String,
        val description: String,
        val loader: Loader,
        val side: String,
        val depends: Map<String, Any?>,
        val provides: List<String>,
        val icon: ByteArray?,
    )

    /**
     * The first metadata file found decides the format: fabric.mod.json, then quilt.mod.json, then
     * the NeoForge TOML, then mods.toml.
     */
    private fun parse(names: List<String>, depth: Int = 0, entry: (String) -> ByteArray?): Meta? {
        // Nested jars are read at depths 1 and 2; a jar at depth 2 doesn't scan its own nested
        // jars, which bounds the recursion. Only their ids and provides are kept.
        val nested = { paths: List<String> ->
            if (depth > 1) emptyList() else paths.mapNotNull { p -> entry(p)?.let { nestedMeta(it, depth + 1) } }
                .flatMap { listOf(it.id) + it.provides }
        }
        entry("fabric.mod.json")?.let { return fabric(json(it).jsonObject, entry, nested) }
        entry("quilt.mod.json")?.let { return quilt(json(it).jsonObject, entry, nested) }
        // The boolean records whether the NeoForge TOML was the one found.
        val toml = entry("META-INF/neoforge.mods.toml")?.let { it to true } ?: entry("META-INF/mods.toml")?.let { it to false }
        toml?.let { (bytes, neo) ->
            val jarJar = names.filter { it.startsWith("META-INF/jarjar/") && it.endsWith(".jar") }
            return forge(Toml.parse(String(bytes)), neo, entry, nested(jarJar))
        }
        return null
    }

    private fun nestedMeta(bytes: ByteArray, depth: Int): Meta? {
        // The whole nested jar is read into memory, with class files and directories skipped, so
        // entries can be looked up by name.
        val entries = HashMap<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            generateSequence { zip.nextEntry }.filter { !it.isDirectory && !it.name.endsWith(".class") }
                .forEach { entries[it.name] = zip.readBytes() }
        }
        return parse(entries.keys.toList(), depth, entries::get)
    }

    private fun fabric(o: JsonObject, entry: (String) -> ByteArray?, nested: (List<String>) -> List<String>): Meta {
        // Fabric nests jars through the "file" of each "jars" entry.
        val jars = (o["jars"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.string("file") }
        // Dependency values keep their string or list form through ranges; nested ids are added to
        // provides.
        return Meta(
            id = o.string("id").orEmpty(),
            name = o.string("name") ?: o.string("id").orEmpty(),
            version = o.string("version").orEmpty(),
            description = o.string("description").orEmpty(),
            loader = Loader.FABRIC,
            side = when (o.string("environment")) { "client" -> "client"; "server" -> "server"; else -> "both" },
            depends = (o["depends"] as? JsonObject).orEmpty().mapValues { (_, v) -> ranges(v) },
            provides = (o["provides"] as? JsonArray).orEmpty().mapNotNull { it.text() } + nested(jars),
            icon = iconPath(o["icon"])?.let(entry),
        )
    }

    private fun quilt(root: JsonObject, entry: (String) -> ByteArray?, nested: (List<String>) -> List<String>): Meta {
        // A missing quilt_loader object becomes an empty one, which gives a blank id rather than a
        // failure.
        val o = root["quilt_loader"]?.jsonObject ?: JsonObject(emptyMap())
        val meta = o["metadata"] as? JsonObject ?: JsonObject(emptyMap())
        // A bare string dependency allows any version ("*"), and an object marked optional is
        // skipped.
        val depends = (o["depends"] as? JsonArray).orEmpty().mapNotNull { d ->
            when (d) {
                is JsonPrimitive -> d.contentOrNull?.let { it to "*" }
                is JsonObject -> if (d["optional"]?.jsonPrimitive?.contentOrNull == "true") null
                    else d.string("id")?.let { it to (d["versions"]?.let(::ranges) ?: "*") }
                else -> null
            }
        }.toMap()
        // Quilt mods are read as Fabric-loader mods, and Quilt's "dedicated_server" maps to
        // "server".
        val environment = (root["minecraft"] as? JsonObject)?.string("environment")
        return Meta(
            id = o.string("id").orEmpty(),
            name = meta.string("name") ?: o.string("id").orEmpty(),
            version = o.string("version").orEmpty(),
            description = meta.string("description").orEmpty(),
            loader = Loader.FABRIC,
            side = when (environment) { "client" -> "client"; "dedicated_server" -> "server"; else -> "both" },
            depends = depends,
            provides = (o["provides"] as? JsonArray).orEmpty().mapNotNull { it.text() ?: (it as? JsonObject)?.string("id") } +
                nested((o["jars"] as? JsonArray).orEmpty().mapNotNull { it.text() }),
            icon = iconPath(meta["icon"])?.let(entry),
        )
    }

    private fun forge(toml: TomlTable, neo: Boolean, entry: (String) -> ByteArray?, nested: List<String>): Meta? {
        val mods = toml.getArrayOrEmpty("mods")
        // A TOML with no [[mods]] entries returns null, so the jar falls back to its file name.
        if (mods.size() == 0) return null
        val mod = mods.getTable(0)
        val id = mod.getString("modId").orEmpty()
        // Dependencies live under dependencies.<modId> for the first mod.
        val deps = toml.getTable("dependencies")?.let { t -> t.get(listOf(id)) as? TomlArray }
        // A dependency is required when mandatory is true or its type is "required", checked
        // case-insensitively.
        val required = (0 until (deps?.size() ?: 0)).map<Int, TomlTable> { deps!!.getTable(it) }.filter { d ->
            d.getBoolean("mandatory") == true || d.getString("type")?.lowercase() == "required"
        }
        // The jar manifest's Implementation-Version replaces the ${file.jarVersion} placeholder in
        // the version; without one the placeholder becomes empty.
        val jarVersion = entry("META-INF/MANIFEST.MF")?.let {
            Manifest(ByteArrayInputStream(it)).mainAttributes.getValue("Implementation-Version")
        }
        val logo = mod.getString("logoFile") ?: toml.getString("logoFile")
        // The first [[mods]] table describes the jar, later tables become provides, and requiring
        // a "neoforge" mod also marks the jar NeoForge.
        return Meta(
            id = id,
            name = mod.getString("displayName") ?: id,
            version = mod.getString("version").orEmpty().replace("\${file.jarVersion}", jarVersion.orEmpty()),
            description = mod.getString("description").orEmpty().trim(),
            loader = if (neo || required.any { it.getString("modId") == "neoforge" }) Loader.NEOFORGE else Loader.FORGE,
            side = "both",
            depends = required.mapNotNull { d -> d.getString("modId")?.let { it to (d.getString("versionRange") ?: "*") } }.toMap<String, Any?>(),
            provides = (1 until mods.size()).mapNotNull<Int, String> { mods.getTable(it).getString("modId") } + nested,
            icon = logo?.let { entry(it.removePrefix("/")) },
        )
    }

    /**
     * An array becomes a list of its string items; anything else becomes one string or null.
     */
    private fun ranges(v: JsonElement): Any? = when (v) {
        is JsonArray -> v.mapNotNull { it.text() }
        else -> v.text()
    }

    /** The icon path: a string, or the largest entry of a size → path object. */
    private fun iconPath(icon: JsonElement?): String? = when (icon) {
        is JsonPrimitive -> icon.contentOrNull
        is JsonObject -> icon.entries.maxByOrNull { it.key.toIntOrNull() ?: 0 }?.value?.text()
        else -> null
    }?.removePrefix("/")

    private fun JsonObject.string(key: String): String? = this[key]?.text()

    private fun JsonElement.text(): String? = (this as? JsonPrimitive)?.contentOrNull

    private fun isModFile(file: Path): Boolean {
        // Matching is case-insensitive, so "Mod.JAR" is listed.
        val name = file.fileName.toString().lowercase()
        return name.endsWith(".jar") || name.endsWith(".jar$DISABLED")
    }

    private companion object {
        const val DISABLED = ".disabled"

        /** Ids of the game, Java and the loaders themselves, never a mod to install. */
        val PLATFORM = setOf("minecraft", "java", "fabricloader", "fabric-loader", "quilt_loader", "forge", "neoforge")

        @OptIn(ExperimentalSerializationApi::class)
        val JSON = Json { isLenient = true; allowComments = true; allowTrailingComma = true }

        /**
         * A leading byte-order mark is removed before parsing.
         */
        fun json(bytes: ByteArray): JsonElement = JSON.parseToJsonElement(String(bytes).removePrefix("\uFEFF"))
    }
}
