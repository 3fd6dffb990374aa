package com.talsanix.core.modrinth

/** What a project page shows besides the search hit. [license] is the licence id or name. */
data class ProjectDetails(
    val title: String,
    val loaders: List<String>,
    val license: String?,
    /** The project's page on modrinth.com (opened in the browser). */
    val pageUrl: String,
)
