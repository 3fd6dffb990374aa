/*
 * Turns a merged version JSON and a play request into the argument list that starts the game
 * process. build collects placeholder values and feature flags, filters the jvm and game argument
 * lists through Rules, and substitutes the values into each argument. Older JSONs with a single
 * minecraftArguments string get fixed JVM flags. A quick-join server is appended as --server and
 * --port when the game arguments have no slot for it.
 */
package com.talsanix.core.launch

import com.talsanix.core.service.PlayRequest
import java.io.File
import java.nio.file.Path
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Builds the game's command line from a resolved version JSON, filling the format's `${…}` placeholders. */
class LaunchCommand(private val layout: MinecraftLayout) {

    /**
     * `<java> -Xms -Xmx <profile JVM args> <extraJvm> <version JVM args> [log config] <main class>
     * <game args> [--server --port]`. [gameAssets] is the legacy `${game_assets}` folder.
     */
    fun build(version: JsonObject, request: PlayRequest, java: Path, gameAssets: Path, extraJvm: List<String> = emptyList()): List<String> {
        val profile = request.profile
        val id = version.string("id").orEmpty()
        val gameDir = Path.of(profile.gameDir)
        val credentials = request.credentials
        val server = request.quickJoinServer?.takeIf { it.isNotBlank() }
        val world = request.quickJoinWorld?.takeIf { it.isNotBlank() }
        // The port is whatever follows the last colon when it parses as a number:
        // "play.example.org:25570" gives host "play.example.org" and port 25570, while
        // "play.example.org" keeps the whole string as the host and leaves the port null.
        val port = server?.substringAfterLast(':', "")?.toIntOrNull()
        val host = if (port != null) server.substringBeforeLast(':') else server
        // Classpath jars are the non-native library files plus the version's own jar, with
        // duplicates dropped and the first occurrence kept in order.
        val classpath = (Libraries.files(version).filterNot { it.natives }.map { layout.library(it.path) } + listOf(layout.versionJar(id)))
            .distinct().joinToString(File.pathSeparator)
        val vars = mapOf(
            "natives_directory" to layout.natives(id).toString(),
            "classpath" to classpath,
            "classpath_separator" to File.pathSeparator,
            "library_directory" to layout.libraries.toString(),
            "launcher_name" to LAUNCHER_NAME,
            "launcher_version" to LAUNCHER_VERSION,
            "version_name" to id,
            "version_type" to (version.string("type") ?: "release"),
            "game_directory" to gameDir.toString(),
            "assets_root" to layout.assets.toString(),
            "game_assets" to gameAssets.toString(),
            "assets_index_name" to (version.obj("assetIndex")?.string("id") ?: version.string("assets") ?: id),
            "auth_player_name" to request.account.username,
            "auth_uuid" to (credentials?.uuid ?: offlineUuid(request.account.username)),
            "auth_access_token" to (credentials?.accessToken ?: "0"),
            "auth_session" to (credentials?.accessToken ?: "0"),
            "clientid" to credentials?.clientId.orEmpty(),
            "auth_xuid" to "",
            "user_type" to if (credentials != null) "msa" else "legacy",
            "user_properties" to "{}",
            "resolution_width" to profile.resolution.width.toString(),
            "resolution_height" to profile.resolution.height.toString(),
            "quickPlayMultiplayer" to server?.let { "$host:${port ?: DEFAULT_PORT}" }.orEmpty(),
            "quickPlaySingleplayer" to world.orEmpty(),
            "quickPlayPath" to gameDir.resolve("quickPlay").resolve("log.json").toString(),
        )
        val features = mapOf(
            "has_custom_resolution" to true,
            "is_quick_play_multiplayer" to (server != null),
            "is_quick_play_singleplayer" to (world != null),
            "has_quick_plays_support" to (server != null || world != null),
        )
        val arguments = version.obj("arguments")
        val legacy = version.string("minecraftArguments")
        // The fixed library-path and classpath flags are added for legacy JSONs and for any JSON
        // without an arguments.jvm list, since those carry no JVM arguments of their own.
        val jvm = (if (legacy != null || arguments?.array("jvm") == null) LEGACY_JVM else emptyList()) +
            expand(arguments?.array("jvm"), features)
        // Legacy arguments are split on spaces with blank pieces dropped, and any arguments.game
        // entries follow them.
        val game = legacy?.split(' ')?.filter { it.isNotBlank() }.orEmpty() + expand(arguments?.array("game"), features)
        // The log-configuration argument appears only when logging.client names both a file id and
        // an argument; its ${path} points into assets/log_configs.
        val logging = version.obj("logging")?.obj("client")?.let { client ->
            val file = client.obj("file")?.string("id") ?: return@let null
            client.string("argument")?.replace("\${path}", layout.assets.resolve("log_configs").resolve(file).toString())
        }
        // Checks the game arguments before substitution, so --server is added only when no entry
        // holds the quick-play placeholder.
        val quickJoin = if (server != null && "\${quickPlayMultiplayer}" !in game) {
            listOf("--server", host.orEmpty(), "--port", (port ?: DEFAULT_PORT).toString())
        } else {
            emptyList()
        }
        return listOf(java.toString(), "-Xms${profile.minMemoryMb}m", "-Xmx${profile.maxMemoryMb}m") +
            profile.jvmArgs + extraJvm + jvm.map { substitute(it, vars) } + listOfNotNull(logging) +
            version.string("mainClass").orEmpty() + game.map { substitute(it, vars) } + quickJoin
    }

    companion object {
        const val LAUNCHER_NAME = "Fireout Client"
        const val LAUNCHER_VERSION = "0.1.4"
        private const val DEFAULT_PORT = 25565
        private val LEGACY_JVM = listOf("-Djava.library.path=\${natives_directory}", "-cp", "\${classpath}")
        private val PLACEHOLDER = Regex("""\$\{([A-Za-z0-9_]+)}""")

        /** The UUID an offline player of [name] has in the game: name-based, without dashes. */
        fun offlineUuid(name: String): String =
            UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()).toString().replace("-", "")

        /** Replaces each known `${name}` of [text]; unknown ones stay as they are. */
        fun substitute(text: String, vars: Map<String, String>): String =
            PLACEHOLDER.replace(text) { vars[it.groupValues[1]] ?: it.value }

        /** The strings of an `arguments` list whose rules allow them. */
        fun expand(list: JsonArray?, features: Map<String, Boolean>): List<String> = list.orEmpty().flatMap { arg ->
            when (arg) {
                is JsonPrimitive -> listOf(arg.content)
                is JsonObject -> if (Rules.allows(arg.array("rules"), features)) {
                    // A value is either one string or a list of strings; any other shape adds
                    // nothing.
                    when (val value = arg["value"]) {
                        is JsonArray -> value.map { (it as JsonPrimitive).content }
                        is JsonPrimitive -> listOf(value.content)
                        else -> emptyList()
                    }
                } else {
                    emptyList()
                }
                else -> emptyList()
            }
        }
    }
}
