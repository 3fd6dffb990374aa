package com.talsanix.core.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One page of search results and how many there are in all. */
@Serializable
data class SearchResult(
    val hits: List<ProjectHit>,
    @SerialName("total_hits") val total: Int,
)
