/*
 * Loads and saves the launcher settings through JsonStore. Unlike the other repositories there is
 * no default, so a missing file surfaces as NoSuchFileException from get.
 */
package com.talsanix.infra.storage

import com.talsanix.core.model.LauncherSettings
import com.talsanix.core.service.SettingsRepository
import java.nio.file.NoSuchFileException
import java.nio.file.Path

/** launcher-settings.json: the [LauncherSettings] object. [get] throws when the file is missing or malformed. */
class JsonSettingsRepository(private val file: Path) : SettingsRepository {
    override fun get(): LauncherSettings =
        JsonStore.read(file, LauncherSettings.serializer()) ?: throw NoSuchFileException(file.toString())

    override fun save(settings: LauncherSettings) = JsonStore.write(file, LauncherSettings.serializer(), settings)
}
