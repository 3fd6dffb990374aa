/*
 * Guards against a second launcher running. The constructor creates or opens the lock file and
 * tries once to lock it, acquired() reports the outcome, and close() releases the lock and the
 * channel. The lock lasts only while this object stays open.
 */
package com.talsanix.infra.lock

import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/** An OS file lock that only one launcher process can hold. The constructor throws if [path] can't be opened. */
class SingleInstanceFileLock(path: Path) : AutoCloseable {
    private val channel: FileChannel
    private val lock: FileLock?

    init {
        path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        // tryLock gives null while another process holds the lock; a lock held by this process counts as held.
        lock = try {
            channel.tryLock()
        } catch (e: OverlappingFileLockException) {
            null
        } catch (e: Exception) {
            // Any other failure closes the channel before rethrowing, since no object will exist
            // to close it later.
            channel.close()
            throw e
        }
    }

    /** Whether this process now holds the lock. */
    fun acquired(): Boolean = lock != null

    override fun close() {
        runCatching { lock?.release() }
        channel.close()
    }
}
