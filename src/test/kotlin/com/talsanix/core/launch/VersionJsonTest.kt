/*
 * Checks VersionJson.merge, which folds a child version such as a loader profile into the version
 * named by its inheritsFrom. Scalar fields set by the child win, and parent fields the child lacks
 * are copied. inheritsFrom is removed and jar is set to the parent's id. Libraries list the
 * child's entries first, then the parent's, and a parent entry is dropped when the child has the
 * same group and artifact. Argument lists are the parent's followed by the child's.
 */
package com.talsanix.core.launch

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

class VersionJsonTest {
    @Test
    fun `a child version inherits from its parent`() {
        val parent = Json.parseToJsonElement(
            """{"id": "1.21.11", "type": "release", "mainClass": "net.minecraft.client.main.Main", "assetIndex": {"id": "29"},
               "arguments": {"game": ["--username", "x"], "jvm": ["-cp", "y"]},
               "libraries": [{"name": "org.ow2.asm:asm:9.6"}, {"name": "org.lwjgl:lwjgl:3.3.3"}, {"name": "org.lwjgl:lwjgl:3.3.3:natives-linux"}]}""",
        ).jsonObject
        val child = Json.parseToJsonElement(
            """{"id": "fabric-loader-0.16.0-1.21.11", "inheritsFrom": "1.21.11", "mainClass": "net.fabricmc.loader.impl.launch.knot.KnotClient",
               "arguments": {"game": [], "jvm": ["-DFabricMcEmu= net.minecraft.client.main.Main "]},
               "libraries": [{"name": "org.ow2.asm:asm:9.7"}, {"name": "net.fabricmc:fabric-loader:0.16.0"}]}""",
        ).jsonObject

        val merged = VersionJson.merge(child, parent)

        assertEquals("fabric-loader-0.16.0-1.21.11", merged.string("id"))
        assertEquals("net.fabricmc.loader.impl.launch.knot.KnotClient", merged.string("mainClass"))
        assertEquals("29", merged.obj("assetIndex")?.string("id"))
        assertEquals("1.21.11", merged.string("jar"))
        assertEquals(null, merged["inheritsFrom"])
        // asm 9.6 from the parent is dropped because the child brings asm 9.7. The lwjgl jar and
        // its natives-linux classifier share group and artifact, yet both stay, so the classifier
        // is part of the match.
        assertEquals(
            listOf("org.ow2.asm:asm:9.7", "net.fabricmc:fabric-loader:0.16.0", "org.lwjgl:lwjgl:3.3.3", "org.lwjgl:lwjgl:3.3.3:natives-linux"),
            merged.array("libraries")!!.map { it.jsonObject.string("name") },
        )
        // The parent's jvm arguments come first, the child's are appended, and the spaces inside
        // the child's argument are kept.
        assertEquals(listOf("-cp", "y", "-DFabricMcEmu= net.minecraft.client.main.Main "), merged.obj("arguments")!!.array("jvm")!!.map { (it as JsonPrimitive).content })
        assertEquals(listOf("--username", "x"), merged.obj("arguments")!!.array("game")!!.map { (it as JsonPrimitive).content })
    }
}
