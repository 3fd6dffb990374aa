/*
 * Checks that LaunchCommand.build turns a version JSON and a PlayRequest into the full java
 * command line. The modern JSON has arguments.jvm and arguments.game lists with feature rules, and
 * the legacy JSON has a single minecraftArguments string. The expected list fixes the order: java
 * path, memory flags from the profile, profile JVM args, extra args, the version's JVM args with
 * the classpath, the logging argument, the main class, then the game arguments.
 */
package com.talsanix.core.launch

import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.model.Loader
import com.talsanix.core.model.LocalAccount
import com.talsanix.core.model.Resolution
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.service.PlayRequest
import java.io.File
import java.nio.file.Path
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class LaunchCommandTest {
    private val layout = MinecraftLayout(Path.of("/mc"))
    private val profile = LaunchProfile(
        name = "Main", accountId = "a", gameDir = "/games/main", minMemoryMb = 1024, maxMemoryMb = 2048,
        resolution = Resolution(800, 600), jvmArgs = listOf("-Dmine=1"), clientBuildId = "adclient-0.1.4",
        version = VersionChoice("1.21.11", Loader.VANILLA),
    )
    /**
     * The quick-join server has no port, so the quick-play argument gets 25565 added, giving
     * "play.example.net:25565".
     */
    private val request = PlayRequest(profile, LocalAccount("a", "Steve"), manifest = "", quickJoinServer = "play.example.net")

    /**
     * ${'$'} puts a literal dollar sign in the raw string, so placeholders such as
     * ${natives_directory} reach the builder unexpanded. Only the custom-resolution and quick-play
     * rules match this request, so --demo must be left out.
     */
    private val modern = Json.parseToJsonElement(
        """{"id": "1.21.11", "type": "release", "mainClass": "Main", "assetIndex": {"id": "29"},
           "logging": {"client": {"argument": "-Dlog4j.configurationFile=${'$'}{path}", "file": {"id": "client-1.21.2.xml"}}},
           "libraries": [{"name": "a:b:1", "downloads": {"artifact": {"path": "a/b/1/b-1.jar"}}}],
           "arguments": {
             "jvm": ["-Djava.library.path=${'$'}{natives_directory}", "-cp", "${'$'}{classpath}"],
             "game": ["--username", "${'$'}{auth_player_name}", "--uuid", "${'$'}{auth_uuid}", "--accessToken", "${'$'}{auth_access_token}",
                      "--userType", "${'$'}{user_type}", "--gameDir", "${'$'}{game_directory}", "--assetIndex", "${'$'}{assets_index_name}", "${'$'}{unknown}",
                      {"rules": [{"action": "allow", "features": {"has_custom_resolution": true}}], "value": ["--width", "${'$'}{resolution_width}"]},
                      {"rules": [{"action": "allow", "features": {"is_demo_user": true}}], "value": "--demo"},
                      {"rules": [{"action": "allow", "features": {"is_quick_play_multiplayer": true}}], "value": ["--quickPlayMultiplayer", "${'$'}{quickPlayMultiplayer}"]}]}}""",
    ).jsonObject

    @Test
    fun `placeholders are filled from the profile, the offline account and quick-join`() {
        val command = LaunchCommand(layout).build(modern, request, Path.of("/java/bin/java"), layout.assets, listOf("-Dextra=1"))
        // An offline account's UUID is the name-based UUID of "OfflinePlayer:" plus the player
        // name, with the dashes removed; for Steve that is nameUUIDFromBytes of
        // "OfflinePlayer:Steve".
        val uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".toByteArray()).toString().replace("-", "")
        // Library jars come first and the version jar last, joined with the platform's path
        // separator.
        val classpath = listOf(layout.library("a/b/1/b-1.jar"), layout.versionJar("1.21.11")).joinToString(File.pathSeparator)
        // An offline account gets access token "0" and user type "legacy". An unknown placeholder
        // such as ${unknown} is kept as written, and --width takes 800 from the profile's 800x600
        // resolution.
        assertEquals(
            listOf(
                Path.of("/java/bin/java").toString(), "-Xms1024m", "-Xmx2048m", "-Dmine=1", "-Dextra=1",
                "-Djava.library.path=${layout.natives("1.21.11")}", "-cp", classpath,
                "-Dlog4j.configurationFile=${layout.assets.resolve("log_configs").resolve("client-1.21.2.xml")}", "Main",
                "--username", "Steve", "--uuid", uuid, "--accessToken", "0", "--userType", "legacy",
                "--gameDir", Path.of("/games/main").toString(), "--assetIndex", "29", "\${unknown}",
                "--width", "800", "--quickPlayMultiplayer", "play.example.net:25565",
            ),
            command,
        )

        // The legacy JSON has no libraries and no arguments object, yet the built command must
        // still carry -cp.
        val legacy = Json.parseToJsonElement(
            """{"id": "1.8.9", "mainClass": "Main", "minecraftArguments": "--username ${'$'}{auth_player_name} --uuid ${'$'}{auth_uuid} --accessToken ${'$'}{auth_access_token} --userType ${'$'}{user_type}"}""",
        ).jsonObject
        // With credentials, the access token and UUID come from LaunchCredentials and the user
        // type becomes msa instead of legacy.
        val signedIn = request.copy(quickJoinServer = "mc.example.net:25570", credentials = LaunchCredentials("token", "abc123", "client"))
        val old = LaunchCommand(layout).build(legacy, signedIn, Path.of("java"), layout.assets)
        assertTrue(old.containsAll(listOf("-cp", "--uuid", "abc123", "token", "msa")), old.toString())
        // A version without quick-play arguments gets the server split at the colon into --server
        // and --port, added at the very end.
        assertEquals(listOf("--server", "mc.example.net", "--port", "25570"), old.takeLast(4))
    }
}
