/*
 * The loaders a shader pack can run under, each with a display label.
 */
package com.talsanix.core.content

/** What loads shader packs in an instance. */
enum class ShaderLoader(val label: String) {
    NONE("None"),
    IRIS("Iris"),
    OPTIFINE("OptiFine"),
}
