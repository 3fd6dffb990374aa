/*
 * Profiles are kept by read-modify-write. Each change loads the whole state from the repository,
 * alters the list and saves it back. The mutating methods are synchronized on the service, so two
 * changes through one instance cannot lose each other's edits. Reads through state are not locked.
 */
package com.talsanix.core.service

import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.model.VersionChoice
import java.nio.file.Files
import java.nio.file.Path

/** The launch profiles (instances). Every call reads the repository afresh. */
class ProfileService(private val repo: ProfileRepository) {

    fun state(): ProfileState = repo.load()

    /** Stores [profile] and returns it. */
    @Synchronized
    fun create(profile: LaunchProfile): LaunchProfile {
        // Appends without checking ids, so creating a profile with an id already stored adds a
        // second entry.
        val state = repo.load()
        repo.save(state.copy(profiles = state.profiles + profile))
        return profile
    }

    /** Replaces the stored profile with the same id. */
    @Synchronized
    fun update(profile: LaunchProfile) {
        // An id that matches nothing saves the list unchanged.
        val state = repo.load()
        repo.save(state.copy(profiles = state.profiles.map { if (it.id == profile.id) profile else it }))
    }

    @Synchronized
    fun delete(id: String) {
        // Removes every profile with the id. An unknown id saves the list unchanged.
        val state = repo.load()
        repo.save(state.copy(profiles = state.profiles.filterNot { it.id == id }))
    }

    /** The first-run profile: the launcher's own client in [gameDir], which is created. */
    fun createDefault(accountId: String, profileName: String, gameDir: String, adClientVersion: String): LaunchProfile {
        // The game directory is created before the profile is stored, so a failure here leaves no
        // profile behind.
        Files.createDirectories(Path.of(gameDir))
        return create(
            LaunchProfile(
                name = profileName,
                accountId = accountId,
                gameDir = gameDir,
                clientBuildId = adClientVersion,
                version = VersionChoice.AD_CLIENT,
            ),
        )
    }
}
