package com.talsanix.core.launch

/**
 * One library file of a version: [path] under the libraries folder, [url] null for a file made or
 * placed locally (installer outputs). [natives] files are extracted, minus the [exclude] prefixes.
 */
data class LibraryFile(
    val path: String,
    val url: String?,
    val sha1: String?,
    val size: Long,
    val natives: Boolean = false,
    val exclude: List<String> = emptyList(),
)
