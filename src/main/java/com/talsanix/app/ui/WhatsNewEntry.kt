package com.talsanix.app.ui

import kotlinx.serialization.Serializable

/** One "what's new" changelog entry. */
@Serializable
data class WhatsNewEntry(val version: String, val title: String, val items: List<String> = emptyList())
