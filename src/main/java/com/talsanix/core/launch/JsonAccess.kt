/*
 * Provides accessors for version JSON objects that return null for a missing key or a value of the
 * wrong kind instead of throwing, plus a reader that parses a whole file into an object.
 */
package com.talsanix.core.launch

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/* Small readers over the version JSON formats the installers share. */

internal fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

internal fun JsonObject.array(key: String): JsonArray? = this[key] as? JsonArray

internal fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

/**
 * Throws when the file can't be read or doesn't hold a JSON object.
 */
internal fun readJsonObject(file: Path): JsonObject = Json.parseToJsonElement(Files.readString(file)).jsonObject
