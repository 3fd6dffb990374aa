package com.talsanix.app.ui.pages

/** Describes a preset. */
private data class PresetInfo(
    val id: String,
    val name: String,
    val summary: String,
    val changes: List<String>,
    val memoryMb: Int,
)
