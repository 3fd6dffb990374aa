/*
 * Computes folder and file locations under one root on each call, without touching the disk. A
 * version's JSON and jar sit together in a folder named after the version id, and its natives go
 * in natives/<id>.
 */
package com.talsanix.core.launch

import java.nio.file.Path

/** The shared game folder all instances launch from, laid out as the official launcher does. */
class MinecraftLayout(val root: Path) {
    val versions: Path get() = root.resolve("versions")
    val libraries: Path get() = root.resolve("libraries")
    val assets: Path get() = root.resolve("assets")

    fun versionJson(id: String): Path = versions.resolve(id).resolve("$id.json")
    fun versionJar(id: String): Path = versions.resolve(id).resolve("$id.jar")
    fun library(path: String): Path = libraries.resolve(path)
    fun natives(id: String): Path = root.resolve("natives").resolve(id)
}
