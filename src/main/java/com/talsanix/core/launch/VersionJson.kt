/*
 * Combines a child version JSON with the version it inherits from into one object that is ready to
 * launch.
 */
package com.talsanix.core.launch

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The `inheritsFrom` merge of the version JSON format. */
object VersionJson {
    /**
     * [child] over [parent]: the child's fields win, libraries are child-first and de-duplicated by
     * [Libraries.key], `arguments` lists are the parent's followed by the child's. `jar` names the
     * version whose game jar is used (the chain's root unless a JSON names one).
     */
    fun merge(child: JsonObject, parent: JsonObject): JsonObject {
        val merged = parent.toMutableMap()
        merged.putAll(child)
        merged.remove("inheritsFrom")
        merged["libraries"] = JsonArray(
            (child.array("libraries").orEmpty() + parent.array("libraries").orEmpty())
                .distinctBy { (it as? JsonObject)?.let(Libraries::key) ?: it.toString() },
        )
        if (parent.obj("arguments") != null || child.obj("arguments") != null) {
            merged["arguments"] = JsonObject(
                listOf("game", "jvm").associateWith { kind ->
                    JsonArray(parent.obj("arguments")?.array(kind).orEmpty() + child.obj("arguments")?.array(kind).orEmpty())
                },
            )
        }
        // When merges run from the root outward, the root's id set by the first merge carries
        // through the later ones, since each parent then already names it.
        merged["jar"] = JsonPrimitive(child.string("jar") ?: parent.string("jar") ?: parent.string("id").orEmpty())
        return JsonObject(merged)
    }
}
