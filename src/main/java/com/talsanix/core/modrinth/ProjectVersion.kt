/*
 * Decodes one Modrinth version with its files and dependencies. Absent fields fall back to
 * defaults, so a version needs only id, project_id and version_number, each file its url and
 * filename, and each dependency its type. primaryFile picks the file to download.
 */
package com.talsanix.core.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One version of a Modrinth project. [type] is "release", "beta" or "alpha". */
@Serializable
data class ProjectVersion(
    val id: String,
    @SerialName("project_id") val projectId: String,
    val name: String = "",
    @SerialName("version_number") val number: String,
    @SerialName("version_type") val type: String = "release",
    @SerialName("game_versions") val gameVersions: List<String> = emptyList(),
    val loaders: List<String> = emptyList(),
    val files: List<File> = emptyList(),
    val dependencies: List<Dependency> = emptyList(),
) {
    /** The file marked primary, else the first. */
    val primaryFile: File? get() = files.firstOrNull { it.primary } ?: files.firstOrNull()

    /**
     * One downloadable file; size stays -1 when the API leaves it out.
     */
    @Serializable
    data class File(
        val url: String,
        val filename: String,
        val primary: Boolean = false,
        val size: Long = -1,
        private val hashes: Map<String, String> = emptyMap(),
    ) {
        // The SHA-1 from the hashes map, null when the file lists no "sha1" entry.
        val sha1: String? get() = hashes["sha1"]
    }

    /** [type] is "required", "optional", "incompatible" or "embedded". */
    @Serializable
    data class Dependency(
        @SerialName("version_id") val versionId: String? = null,
        @SerialName("project_id") val projectId: String? = null,
        @SerialName("dependency_type") val type: String,
    )
}
