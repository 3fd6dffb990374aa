/*
 * Decides which of a Fabric profile's mod jars a server should get, and mirrors that choice into a
 * server's mods folder. classify reads each jar's fabric.mod.json and gives every jar either a
 * reason to stay off the server or no reason. sync then copies the jars without a reason and
 * deletes every other jar from the target. The version checks test Fabric dependency predicates
 * against the Minecraft version, comparing it number by number.
 */
package com.talsanix.core.hosting

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * Sorts a Fabric profile's mods into those the server needs and those that stay on the PC, by
 * each jar's fabric.mod.json. A mod is keyed by its jar file name (as in LastRun.culprits).
 */
object ServerMods {
    /**
     * Parsing is lenient, so mod metadata with unknown keys or loose syntax still parses.
     */
    private val lenient = Json { ignoreUnknownKeys = true; isLenient = true }

    fun classify(modsDir: Path, minecraftVersion: String, excluded: Map<String, String>): List<ClassifiedMod> =
        jars(modsDir).map { jar ->
            val info = modInfo(jar)
            // The display name falls back from the declared name to the mod id, then to the jar
            // file name.
            val name = info?.get("name")?.jsonPrimitive?.contentOrNull ?: modId(info) ?: jar.name
            val minecraft = (info?.get("depends") as? JsonObject)?.get("minecraft")
            // Checks run in this order and the first reason wins: a caller's exclusion, then no
            // Fabric metadata, then client-only, then a Minecraft dependency that doesn't match. A
            // mod with no minecraft dependency passes.
            val reason = when {
                jar.name in excluded -> excluded.getValue(jar.name)
                info == null -> "Not a Fabric mod"
                info["environment"]?.jsonPrimitive?.contentOrNull == "client" -> "Only needed on your PC"
                !versionMatches(minecraftVersion, minecraft) -> "Made for another Minecraft version"
                else -> null
            }
            ClassifiedMod(jar, name, onServer = reason == null, reason = reason)
        }

    /** Copies the [mods] that go on the server into [target] and removes any other jar there. */
    fun sync(mods: List<ClassifiedMod>, target: Path) {
        Files.createDirectories(target)
        val wanted = mods.filter { it.onServer }.associateBy { it.file.name }
        jars(target).filter { it.name !in wanted }.forEach(Files::delete)
        wanted.forEach { (name, mod) ->
            val copy = target.resolve(name)
            // Only a missing copy or a different size triggers a copy, so unchanged jars aren't
            // rewritten on every sync.
            if (!copy.isRegularFile() || Files.size(copy) != Files.size(mod.file))
                Files.copy(mod.file, copy, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /** Jar file name → Fabric mod id (null for a jar without one), for every jar in [modsDir]. */
    fun ids(modsDir: Path): Map<String, String?> = jars(modsDir).associate { it.name to modId(modInfo(it)) }

    private fun jars(dir: Path): List<Path> =
        if (Files.isDirectory(dir)) dir.listDirectoryEntries().filter { it.isRegularFile() && it.extension == "jar" }.sorted()
        else emptyList()

    private fun modId(info: JsonObject?): String? = info?.get("id")?.jsonPrimitive?.contentOrNull

    /**
     * Any failure gives null, whether the jar isn't a zip, can't be read or holds bad JSON. The
     * return inside use still closes the zip.
     */
    private fun modInfo(jar: Path): JsonObject? = runCatching {
        ZipFile(jar.toFile()).use { zip ->
            val entry = zip.getEntry("fabric.mod.json") ?: return null
            lenient.parseToJsonElement(zip.getInputStream(entry).reader().readText()).jsonObject
        }
    }.getOrNull()

    /** Fabric's version predicate: a string of space-separated terms, or an array of such (any). */
    internal fun versionMatches(version: String, predicate: JsonElement?): Boolean = when (predicate) {
        // An array passes when it is empty or when any element passes. A string passes when every
        // space-separated term passes. No predicate, or an object, passes.
        null -> true
        is JsonArray -> predicate.isEmpty() || predicate.any { versionMatches(version, it) }
        is JsonPrimitive -> predicate.content.trim().split(Regex("\\s+")).all { termMatches(version, it) }
        else -> true
    }

    private fun termMatches(version: String, term: String): Boolean {
        if (term.isEmpty() || term == "*") return true
        // Two-character operators are tried before their one-character prefixes, so ">=1.20" is
        // read as >= and not as >.
        val op = listOf(">=", "<=", ">", "<", "=", "~", "^").firstOrNull(term::startsWith) ?: ""
        val wanted = term.removePrefix(op)
        // A version that isn't dotted numbers, such as a snapshot, matches every term.
        val have = numbers(version) ?: return true
        val parts = wanted.substringBefore('-').split('.')
        val wild = parts.indexOfFirst { it == "x" || it == "X" || it == "*" }
        // A wildcard compares only the parts before it. "1.20.x" against 1.20.4 checks 1 and 20,
        // and passes.
        if (wild >= 0) return (0 until wild).all { have.getOrElse(it) { 0 } == parts[it].toIntOrNull() }
        val base = numbers(wanted) ?: return true
        // Example: ">=1.20" against 1.20.4 gives base [1, 20], and c is 1 from the third part, so
        // it passes. "~1.20.1" also passes, since c is positive and the first two parts agree.
        val c = compare(have, version, base, wanted)
        return when (op) {
            ">=" -> c >= 0
            "<=" -> c <= 0
            ">" -> c > 0
            "<" -> c < 0
            "~" -> c >= 0 && (0 until minOf(2, base.size)).all { have.getOrElse(it) { 0 } == base[it] }
            "^" -> c >= 0 && have.first() == base.first()
            else -> c == 0
        }
    }

    /** Numeric release parts of a version, or null when it isn't dotted numbers (a snapshot name). */
    private fun numbers(version: String): List<Int>? =
        version.substringBefore('-').substringBefore('+').split('.').map { it.toIntOrNull() ?: return null }

    private fun compare(a: List<Int>, aText: String, b: List<Int>, bText: String): Int {
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 }.compareTo(b.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        // Same numbers: a pre-release ("1.21-rc1") comes before the release.
        return ('-' !in aText).compareTo('-' !in bText)
    }
}
