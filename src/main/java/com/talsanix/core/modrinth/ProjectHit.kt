/*
 * Holds one Modrinth search hit as kotlinx.serialization decodes it; every field but id and title
 * has a default, so a hit without them still decodes. The gallery fields are private and are read
 * only through imageUrl, which skips a blank featured picture.
 */
package com.talsanix.core.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One search result. */
@Serializable
data class ProjectHit(
    @SerialName("project_id") val id: String,
    val slug: String = "",
    val title: String,
    val author: String = "",
    val description: String = "",
    val downloads: Long = 0,
    val follows: Long = 0,
    val categories: List<String> = emptyList(),
    @SerialName("icon_url") val iconUrl: String? = null,
    @SerialName("featured_gallery") private val featuredGallery: String? = null,
    private val gallery: List<String> = emptyList(),
) {
    /**
     * Gives id under a second name; both read the same project_id value.
     */
    val projectId: String get() = id

    /** The project's featured picture, else its first gallery picture. */
    val imageUrl: String? get() = featuredGallery?.takeIf { it.isNotBlank() } ?: gallery.firstOrNull()
}
