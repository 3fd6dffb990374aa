/*
 * Holds two loader tag sets: the wider one hides loader tags from category chips, the narrower one
 * decides which loader may narrow a search.
 */
package com.talsanix.app.ui.pages

/** Loader names as Modrinth tags them, for the shared browser. */
object Loaders {
    /**
     * Only these pass modrinthEffective, so "Forge" becomes "forge" while "optifine" yields null.
     */
    private val MOD_LOADERS = setOf("fabric", "forge", "neoforge", "quilt")

    /** Tags that name a loader rather than a kind of content, so they make no category chip. */
    val known: Set<String> = MOD_LOADERS + setOf("liteloader", "rift", "iris", "optifine", "canvas", "vanilla", "minecraft")

    /** The loader to filter a search by: a mod loader Modrinth knows, else none. */
    fun modrinthEffective(loader: String?): String? = loader?.lowercase()?.takeIf { it in MOD_LOADERS }
}
