/*
 * Maps each search order to the label shown to the user and the value sent as the index parameter.
 */
package com.talsanix.core.modrinth

/** Modrinth search orders; [api] is the `index` parameter. */
enum class SortIndex(val label: String, val api: String) {
    RELEVANCE("Relevance", "relevance"),
    DOWNLOADS("Downloads", "downloads"),
    FOLLOWS("Followers", "follows"),
    NEWEST("Newest", "newest"),
    UPDATED("Updated", "updated"),
}
