/*
 * Holds the settings a manager process is started with, and turns them to and from the JSON text
 * of manager.json. encode writes every field as a string, number or boolean, with absent playit
 * paths as JSON null. decode reads the same keys back, so both sides must keep the key names in
 * step.
 */
package com.talsanix.core.hosting.manager

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.nio.file.Path

/** What the manager process needs to run one session's server (its manager.json). */
data class ManagerConfig(
    val dataDir: Path,
    val backupsDir: Path,
    val sessionId: String,
    val javaBin: Path,
    val launchJar: Path,
    val maxMemoryMb: Int,
    val port: Int,
    val mapPort: Boolean,
    val playitBin: Path?,
    val playitSecretFile: Path?,
) {
    fun encode(): String = Json.encodeToString(JsonObject.serializer(), buildJsonObject {
        put("dataDir", JsonPrimitive(dataDir.toString()))
        put("backupsDir", JsonPrimitive(backupsDir.toString()))
        put("sessionId", JsonPrimitive(sessionId))
        put("javaBin", JsonPrimitive(javaBin.toString()))
        put("launchJar", JsonPrimitive(launchJar.toString()))
        put("maxMemoryMb", JsonPrimitive(maxMemoryMb))
        put("port", JsonPrimitive(port))
        put("mapPort", JsonPrimitive(mapPort))
        // A null path becomes JSON null, which decode's path function reads back as null.
        put("playitBin", JsonPrimitive(playitBin?.toString()))
        put("playitSecretFile", JsonPrimitive(playitSecretFile?.toString()))
    })

    companion object {
        fun decode(text: String): ManagerConfig {
            val o = Json.parseToJsonElement(text).jsonObject
            // Missing keys and JSON nulls both give null here; the required paths then fail on !!.
            fun path(key: String) = o[key]?.jsonPrimitive?.contentOrNull?.let { Path.of(it) }
            // Required keys throw when absent: getValue throws for sessionId, maxMemoryMb, port
            // and mapPort, and !! throws for the required paths. int and boolean also throw on a
            // wrong type.
            return ManagerConfig(
                dataDir = path("dataDir")!!, backupsDir = path("backupsDir")!!,
                sessionId = o.getValue("sessionId").jsonPrimitive.content,
                javaBin = path("javaBin")!!, launchJar = path("launchJar")!!,
                maxMemoryMb = o.getValue("maxMemoryMb").jsonPrimitive.int,
                port = o.getValue("port").jsonPrimitive.int,
                mapPort = o.getValue("mapPort").jsonPrimitive.boolean,
                playitBin = path("playitBin"), playitSecretFile = path("playitSecretFile"),
            )
        }
    }
}
