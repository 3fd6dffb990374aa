/*
 * Reads the server's player lists and builds console commands for the players panel, checking
 * every name against the game's name rule before it reaches a command or a file. The list files
 * are JSON arrays of objects, and names are read from each object's name field. When the server
 * can't take commands, setOfflineWhitelisted edits whitelist.json directly: it reads the current
 * entries, changes them and writes the whole array back.
 */
package com.talsanix.core.hosting

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/** The server's player lists and the commands that change them. */
object PlayerAdmin {
    /**
     * matches needs the whole trimmed name to fit, so a name with spaces or command text after it
     * is rejected.
     */
    private val NAME = Regex("[A-Za-z0-9_]{1,16}")
    private val json = Json { prettyPrint = true }

    /** Whether server.properties says `online-mode=false`. */
    fun offlineMode(dir: Path): Boolean =
        ServerFiles.property(dir, "online-mode").equals("false", ignoreCase = true)

    /**
     * Adds [name] to whitelist.json with its offline-mode UUID, or removes it (any letter case).
     * Used while the server can't be asked, or when it would look the name up online.
     */
    fun setOfflineWhitelisted(dir: Path, name: String, add: Boolean) {
        val valid = validName(name)
        val file = dir.resolve(PlayerList.WHITELIST.file)
        // Entries without a name are kept. An entry for the same name in any letter case is
        // dropped, so adding a name twice leaves one entry.
        val rest = entries(file).filterNot { nameOf(it).equals(valid, ignoreCase = true) }
        // This is a name-based UUID, so the same name always gives the same UUID.
        val uuid = UUID.nameUUIDFromBytes("OfflinePlayer:$valid".toByteArray(Charsets.UTF_8))
        val entry = buildJsonObject {
            put("uuid", JsonPrimitive(uuid.toString()))
            put("name", JsonPrimitive(valid))
        }
        Files.createDirectories(dir)
        Files.writeString(file, json.encodeToString(JsonArray.serializer(), JsonArray(if (add) rest + entry else rest)))
    }

    /** The console command for [action] on [name]; throws on a name the game can't have. */
    fun command(action: PlayerAction, name: String): String = "${action.command} ${validName(name)}"

    /** The names on one of the server's lists; empty when the file is missing. */
    fun names(dir: Path, list: PlayerList): List<String> =
        entries(dir.resolve(list.file)).mapNotNull(::nameOf)

    private fun validName(name: String): String {
        val trimmed = name.trim()
        require(NAME.matches(trimmed)) { "A player name is 1 to 16 letters, digits or underscores." }
        return trimmed
    }

    private fun entries(file: Path): List<JsonObject> {
        if (!Files.isRegularFile(file)) return emptyList()
        // A blank file counts as an empty list. Text that isn't a JSON array of objects throws.
        val text = Files.readString(file).ifBlank { "[]" }
        return Json.parseToJsonElement(text).jsonArray.map { it.jsonObject }
    }

    private fun nameOf(entry: JsonObject): String? = entry["name"]?.jsonPrimitive?.contentOrNull
}
