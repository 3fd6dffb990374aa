package com.talsanix.app.ui

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Loads the bundled "what's new" changelog; empty if it is missing or unreadable. */
object WhatsNew {
    val entries: List<WhatsNewEntry> by lazy {
        // A missing resource (the !! throws) or bad JSON yields an empty list; lazy, so never
        // retried.
        runCatching {
            val text = WhatsNew::class.java.classLoader
                .getResourceAsStream("whats-new.json")!!
                .bufferedReader().use { it.readText() }
            // Unknown keys are skipped; entries without items get an empty list.
            Json { ignoreUnknownKeys = true }.decodeFromString(ListSerializer(WhatsNewEntry.serializer()), text)
        }.getOrDefault(emptyList())
    }
}
