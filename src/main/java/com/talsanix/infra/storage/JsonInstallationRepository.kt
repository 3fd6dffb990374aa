package com.talsanix.infra.storage

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json

/** installed-components.json: which client components are installed where. Read on every call, written atomically. */
class JsonInstallationRepository(private val file: Path) {

    @Synchronized
    fun find(id: String, version: String): InstalledComponent? = load().components.firstOrNull { it.id == id && it.version == version }

    /** Records [component], replacing any other version of its id. */
    @Synchronized
    fun record(component: InstalledComponent) {
        val state = InstallationState(load().components.filterNot { it.id == component.id } + component)
        Files.createDirectories(file.toAbsolutePath().parent)
        val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.writeString(tmp, JSON.encodeToString(InstallationState.serializer(), state))
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun load(): InstallationState = runCatching {
        JSON.decodeFromString(InstallationState.serializer(), Files.readString(file))
    }.getOrDefault(InstallationState())

    private companion object {
        val JSON = Json { ignoreUnknownKeys = true; prettyPrint = true }
    }
}
