/*
 * Keeps a JSON log of game sessions and sums play time per profile. Every public call reads the
 * whole file, changes the list in memory and writes it back through a temporary file that is then
 * moved over the log. @Synchronized serialises these read-modify-write cycles within one instance.
 * start returns the Session it stored, and finish finds that value again by data-class equality to
 * fill in its end.
 */
package com.talsanix.core.activity

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * The play sessions, kept in [file] as `{"sessions":[{"profileId","profileName","version","start","end"}]}`
 * with epoch-millisecond times; `end` is null while a game runs or when the launcher stopped first.
 */
class ActivityLog(private val file: Path) {

    /** One game session. */
    @Serializable
    data class Session(
        val profileId: String,
        val profileName: String,
        val version: String,
        val start: Long,
        val end: Long? = null,
    )

    @Serializable
    private data class Sessions(val sessions: List<Session> = emptyList())

    /** Records that a game of this profile started now. */
    @Synchronized
    fun start(profileId: String, profileName: String, versionLabel: String): Session {
        /**
         * The start time is part of the session's equality, so sessions of one profile normally
         * differ; two with identical fields, such as starts in the same millisecond, compare
         * equal, and finish would end both.
         */
        val session = Session(profileId, profileName, versionLabel, System.currentTimeMillis())
        write(read() + session)
        return session
    }

    /** Records that [session] ended now. */
    @Synchronized
    fun finish(session: Session) {
        val end = System.currentTimeMillis()
        // A session that is no longer stored, or that already has an end, matches nothing, so the
        // list is written back unchanged.
        write(read().map { if (it == session) it.copy(end = end) else it })
    }

    /** One entry per profile, the most recently played first. */
    @Synchronized
    fun recentProfiles(): List<ProfileStats> =
        read().groupBy { it.profileId }.map { (id, sessions) ->
            val last = sessions.maxBy { it.start }
            // Unfinished sessions add nothing. For example, start 10 000 and end 75 500 give 65
            // 500 ms, which is 65 s after integer division; a negative span counts as 0.
            ProfileStats(
                profileId = id,
                profileName = last.profileName,
                version = last.version,
                lastPlayed = last.start,
                seconds = sessions.sumOf { s -> s.end?.let { (it - s.start).coerceAtLeast(0) / 1000 } ?: 0 },
            )
        }.sortedByDescending { it.lastPlayed }

    /** The stored sessions; a missing or unreadable file has none. */
    private fun read(): List<Session> = runCatching {
        // Any failure, whether a missing file or bad JSON, gives an empty list, so the next start
        // replaces an unreadable log with just the new session.
        json.decodeFromString(Sessions.serializer(), Files.readString(file)).sessions
    }.getOrDefault(emptyList())

    private fun write(sessions: List<Session>) {
        Files.createDirectories(file.toAbsolutePath().parent)
        // The temporary file sits in the log's own folder, so the atomic move stays on one file
        // system.
        val tmp = Files.createTempFile(file.toAbsolutePath().parent, file.fileName.toString(), ".tmp")
        Files.writeString(tmp, json.encodeToString(Sessions.serializer(), Sessions(sessions)))
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private companion object {
        /**
         * ignoreUnknownKeys lets a log with extra fields still be read.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
