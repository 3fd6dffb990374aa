/*
 * Keeps the installed-components list in one file through JsonStore, reading it afresh in each
 * find and doing a read, replace and write in record.
 */
package com.talsanix.infra.storage

import java.nio.file.Path

/** installed-components.json: which client components are installed where. Read on every call; an unreadable file counts as empty. */
class JsonInstallationRepository(private val file: Path) {

    /**
     * Both methods lock this instance, so two record calls from different threads can't both read
     * the old list and drop each other's entry.
     */
    @Synchronized
    fun find(id: String, version: String): InstalledComponent? = load().components.firstOrNull { it.id == id && it.version == version }

    /** Records [component], replacing any other version of its id. */
    @Synchronized
    fun record(component: InstalledComponent) =
        JsonStore.write(file, InstallationState.serializer(), InstallationState(load().components.filterNot { it.id == component.id } + component))

    private fun load(): InstallationState =
        runCatching { JsonStore.read(file, InstallationState.serializer()) }.getOrNull() ?: InstallationState()
}
