/*
 * Loads and saves ProfileState through JsonStore; load gives an empty default when the file is
 * missing and throws when it is malformed.
 */
package com.talsanix.infra.storage

import com.talsanix.core.service.ProfileRepository
import com.talsanix.core.service.ProfileState
import java.nio.file.Path

/** profiles.json: `{"profiles": [ … ]}`; a missing file is no profiles. */
class JsonProfileRepository(private val file: Path) : ProfileRepository {
    override fun load(): ProfileState = JsonStore.read(file, ProfileState.serializer()) ?: ProfileState()
    override fun save(state: ProfileState) = JsonStore.write(file, ProfileState.serializer(), state)
}
