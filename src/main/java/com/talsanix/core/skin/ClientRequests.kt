/*
 * Writes a client launch request as pretty-printed JSON at a fixed path under a game directory and
 * returns that path.
 */
package com.talsanix.core.skin

import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path

/** The request file the in-game client reads: `<gameDir>/config/adclient/launch-request.json`. */
object ClientRequests {
    private val json = Json { prettyPrint = true }

    fun write(gameDir: Path, request: ClientLaunchRequest): Path {
        // For example, gameDir /games/main gives /games/main/config/adclient/launch-request.json.
        val file = gameDir.resolve("config").resolve("adclient").resolve("launch-request.json")
        Files.createDirectories(file.parent)
        // Any earlier request file is overwritten.
        Files.writeString(file, json.encodeToString(request))
        return file
    }
}
