/*
 * Manages hosted copies of worlds: each session folder holds session.json and a server folder with
 * the world copy. host backs up and verifies the played world, copies it in and saves a NEW
 * session. recover settles sessions whose server ended while the launcher was closed. commit and
 * saveAsNewWorld bring the copy back. session.json is always written atomically through save.
 */
package com.talsanix.core.hosting

import com.talsanix.core.backup.BackupService
import com.talsanix.core.hosting.manager.ManagerClient
import com.talsanix.core.worlds.WorldFiles
import kotlinx.serialization.json.Json
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * Hosted copies of worlds under [root]/sessions/<id>: session.json, the server folder with the
 * copy in server/world, and what the manager writes. The played world is only read when hosting
 * and replaced only by [commit].
 */
class HostedWorlds(private val root: Path, private val backups: BackupService) {
    /**
     * encodeDefaults keeps state in the file even while it is NEW; ignoreUnknownKeys lets files
     * with extra fields still load.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }

    fun sessionDir(id: String): Path = root.resolve("sessions").resolve(id)
    fun serverDir(id: String): Path = sessionDir(id).resolve("server")

    /** The open sessions (closed ones left out), newest first. */
    fun sessions(): List<HostSession> {
        val dir = root.resolve("sessions")
        if (!dir.isDirectory()) return emptyList()
        // A session folder whose session.json is missing or unreadable is skipped instead of
        // failing the whole list.
        return dir.listDirectoryEntries().mapNotNull { runCatching { session(it.name) }.getOrNull() }
            .filter { it.state != HostState.CLOSED }
            .sortedByDescending { it.createdAt }
    }

    fun session(id: String): HostSession {
        val saved = json.decodeFromString(HostSession.serializer(), Files.readString(sessionDir(id).resolve(SESSION)))
        // port isn't stored in session.json; it is read from the server's properties on each load
        // and is null when absent or not a number.
        return saved.copy(port = ServerFiles.property(serverDir(id), "server-port")?.toIntOrNull())
    }

    /**
     * After a launcher start: a session still marked running whose manager doesn't answer ended
     * meanwhile; its state follows last-run.json. Returns a note for each.
     */
    fun recover(alive: (String) -> Boolean): List<String> =
        sessions().filter { it.state == HostState.RUNNING && !alive(it.id) }.map { s ->
            val clean = ManagerClient(sessionDir(s.id)).lastRun()?.clean == true
            // Only a last-run record marked clean gives STOPPED_CLEAN; a missing record counts as
            // a crash.
            save(s.copy(state = if (clean) HostState.STOPPED_CLEAN else HostState.CRASHED))
            if (clean) "The server of ${s.worldName} stopped while Fireout was closed."
            else "The server of ${s.worldName} stopped unexpectedly while Fireout was closed."
        }

    /** Backs the world up, checks the backup, copies the world into a new session's server folder. */
    fun host(world: Path, onPhase: (HostPhase, Float?) -> Unit): HostSession {
        val name = world.name
        onPhase(HostPhase.BACKUP, null)
        val backup = backups.backupWorld(world, name)
        onPhase(HostPhase.VERIFY_BACKUP, null)
        // Verification comes before any copy or session folder, so if it throws, no session is
        // created.
        backups.verify(backup, world)
        // The id is the start time to the second plus four random hex digits, so ids sort by
        // creation and two hosts started in the same second rarely collide.
        val id = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + "-" +
            (1..4).map { "0123456789abcdef".random() }.joinToString("")
        onPhase(HostPhase.COPY, 0f)
        // The stamp is taken before copying, so a save the game makes during the copy later shows
        // as a change and blocks commit.
        val stamp = stamp(world)
        copy(world, serverDir(id).resolve(WORLD)) { onPhase(HostPhase.COPY, it * COPY_SHARE) }
        val session = HostSession(id, world.toAbsolutePath().toString(), name, System.currentTimeMillis(), stamp)
        save(session)
        onPhase(HostPhase.COPY, 1f)
        return session
    }

    /**
     * Puts the hosted copy in place of the played world, which moves to before-commit/. Refused
     * unless the server stopped cleanly, and while the played world is open or changed since.
     */
    fun commit(id: String): CommitResult {
        val session = session(id)
        val world = Path.of(session.world)
        // Checks run in order and the first failing one gives the message; the stamp check catches
        // play since hosting or since the last commit.
        val refusal = when {
            session.state != HostState.STOPPED_CLEAN ->
                "Only a server that was stopped with Stop can be written back. Start it and stop it again."
            !world.isDirectory() -> "${session.worldName} is no longer in your saves. Use \"Save as new world\" instead."
            isOpen(world) -> "${session.worldName} is open in Minecraft. Close it and try again."
            stamp(world) != session.worldStamp ->
                "${session.worldName} was played since it was hosted; writing back would lose that. Use \"Save as new world\" instead."
            else -> null
        }
        if (refusal != null) return CommitResult.Refused(refusal)

        val kept = WorldFiles.freeFolder(Files.createDirectories(sessionDir(id).resolve("before-commit")), world.name)
        // The played world is moved aside, not deleted, so it stays in before-commit/ after a
        // successful commit.
        move(world, kept)
        try {
            WorldFiles.copyTree(serverDir(id).resolve(WORLD), world)
        } catch (e: IOException) {
            // On a failed copy the partial world is removed and the original moved back before the
            // error is rethrown.
            deleteTree(world)
            move(kept, world)
            throw e
        }
        // The new stamp becomes the baseline for later changes.
        save(session.copy(state = HostState.COMMITTED, worldStamp = stamp(world)))
        return CommitResult.Committed
    }

    /** Copies the hosted world into the played world's saves folder as "<name> (hosted)". */
    fun saveAsNewWorld(id: String): Path {
        val session = session(id)
        val saves = Path.of(session.world).toAbsolutePath().parent
        val target = WorldFiles.freeFolder(saves, "${session.worldName} (hosted)")
        WorldFiles.copyTree(serverDir(id).resolve(WORLD), target)
        return target
    }

    /** Closes the session; its files and the backup stay. */
    fun discard(id: String) = save(session(id).copy(state = HostState.CLOSED))

    private fun save(session: HostSession) {
        val dir = Files.createDirectories(sessionDir(session.id))
        // Written to a temp file and moved atomically, so a crash never leaves half a
        // session.json.
        val tmp = dir.resolve("$SESSION.tmp")
        Files.writeString(tmp, json.encodeToString(HostSession.serializer(), session))
        Files.move(tmp, dir.resolve(SESSION), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** Copies [from] to [to] (no session lock) reporting 0..1 by bytes, then checks every file's size. */
    private fun copy(from: Path, to: Path, onFraction: (Float) -> Unit) {
        val files = WorldFiles.files(from)
        // The total is at least 1, so an empty world doesn't divide by zero. For example, three
        // 100-byte files report 0.33, 0.67 and 1.0, passed on as 0.32, 0.63 and 0.95 of the phase.
        val total = files.values.sum().coerceAtLeast(1)
        var done = 0L
        for ((relative, size) in files) {
            val target = to.resolve(relative)
            Files.createDirectories(target.parent)
            Files.copy(from.resolve(relative), target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
            done += size
            onFraction(done.toFloat() / total)
        }
        val copied = WorldFiles.files(to)
        // Every source file must exist in the copy with the same size, or the copy fails with an
        // IOException.
        files.forEach { (relative, size) ->
            if (copied[relative] != size) throw IOException("The copy of $relative doesn't match the world.")
        }
    }

    /** When level.dat was last written: the game writes it on every save. */
    private fun stamp(world: Path): Long =
        world.resolve("level.dat").takeIf(Files::isRegularFile)?.let { Files.getLastModifiedTime(it).toMillis() } ?: 0L

    /** Whether the game holds the world's session.lock. */
    private fun isOpen(world: Path): Boolean {
        val lock = world.resolve("session.lock")
        if (!Files.isRegularFile(lock)) return false
        return try {
            // A null from tryLock means another process holds the lock; a lock that could be taken
            // is released at once.
            FileChannel.open(lock, StandardOpenOption.WRITE).use { channel ->
                val held = channel.tryLock() ?: return true
                held.release()
                false
            }
        } catch (e: OverlappingFileLockException) {
            true
        } catch (e: IOException) {
            // The lock is also treated as held when this JVM already holds it or the file can't be
            // opened or locked, which refuses the commit.
            true
        }
    }

    private fun move(from: Path, to: Path) {
        try {
            Files.move(from, to)
        } catch (e: IOException) {
            // Another drive: copy, then remove the original.
            WorldFiles.copyTree(from, to)
            deleteTree(from)
        }
    }

    private fun deleteTree(dir: Path) {
        if (!Files.exists(dir)) return
        // Reverse order puts every entry before its parent folder, so folders are empty when
        // deleted.
        Files.walk(dir).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
    }

    private companion object {
        const val SESSION = "session.json"
        const val WORLD = "world"
        /** The copy itself is most of the COPY phase; checking it is the rest. */
        const val COPY_SHARE = 0.95f
    }
}
