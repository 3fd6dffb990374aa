/*
 * Turns a VersionMods switch result into log lines for the user, and builds a VersionMods for a
 * game directory. Its lookup hashes each mod file with SHA-1, asks the Modrinth service to
 * identify those hashes, and maps each file it recognises to its list of game versions. Files
 * Modrinth doesn't identify get no entry.
 */
package com.talsanix.app.state

import com.talsanix.app.AppServices
import com.talsanix.app.LauncherLog
import com.talsanix.core.content.VersionMods
import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.update.Sha1
import java.nio.file.Path

/**
 * Tells the user, in plain words, what happened to the mods when a profile was
 * switched to a different version.
 */
internal fun logModSwitch(log: LauncherLog, profile: LaunchProfile, result: VersionMods.Result) {
    // When the result reports no change, nothing is logged at all.
    if (!result.changed) return
    // Only the brought-back line uses the version label. Each of the three lists below is checked
    // on its own, so one switch can write up to three lines.
    val v = profile.version.label
    // Only the count is logged here. The file names are not.
    if (result.putAway.isNotEmpty()) {
        log.add("${profile.name}: put away ${result.putAway.size} mod(s) of the previous version (kept for when you play it again)")
    }
    if (result.broughtBack.isNotEmpty()) {
        log.add("${profile.name}: brought back ${result.broughtBack.size} mod(s) for $v")
    }
    // The incompatible entries are joined with joinToString's default comma-and-space separator,
    // so every name appears on one line.
    if (result.incompatible.isNotEmpty()) {
        log.add("${profile.name}: set aside mods made for another version: ${result.incompatible.joinToString()}")
    }
}

/**
 * Builds the version mod switcher: each mod file is identified on Modrinth by
 * its SHA-1 hash, and the game versions Modrinth lists for it are returned.
 */
internal fun versionMods(services: AppServices, gameDir: Path): VersionMods =
    VersionMods(gameDir) { files ->
        val bySha = files.associateBy { Sha1.of(it) }
        // Files with identical content share one hash, and associateBy keeps the last, so only
        // that file gets versions. Hashes Modrinth doesn't recognise are dropped, which leaves
        // those files out of the map.
        services.modrinth.identify(bySha.keys.toList()).mapNotNull { (sha, version) ->
            bySha[sha]?.let { it to version.gameVersions }
        }.toMap()
    }
