/*
 * Gets each file by the cheapest sound route. fetch first checks whether the file is already
 * present, then tries a hash-matched mirror copy, and otherwise downloads to a ".part" file,
 * checks it and moves it into place. fetchAll runs fetch on a fixed pool and reports progress by
 * bytes. It waits for every task, logs each failure, and then rethrows the first failure in task
 * order.
 */
package com.talsanix.core.vanilla

import com.talsanix.core.install.Downloader
import com.talsanix.core.update.Sha1
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicLong

/**
 * Fetches [FileTask]s: a file already present with the right hash is kept, a matching copy under a
 * [mirrorRoots] folder is copied, anything else is downloaded to `<target>.part`, checked and moved
 * into place. At most [maxConcurrent] files at once.
 */
class FileFetcher(
    private val downloader: Downloader,
    private val mirrorRoots: List<Path> = emptyList(),
    private val maxConcurrent: Int,
    private val log: (String) -> Unit = {},
) {
    /** Whether [task]'s target is already in place (size, and SHA-1 when [deep] or no size is known). */
    fun isPresent(task: FileTask, deep: Boolean = false): Boolean {
        if (!Files.isRegularFile(task.target)) return false
        // The size check is cheap and runs whenever a size is known. Hashing runs only in the
        // cases below.
        if (task.size >= 0 && Files.size(task.target) != task.size) return false
        // Hashes are compared ignoring case.
        if (task.sha1 != null && (deep || task.size < 0)) return Sha1.of(task.target).equals(task.sha1, true)
        return true
    }

    fun fetch(task: FileTask) {
        if (isPresent(task)) return
        // Parent folders are created before the mirror copy as well, since that copy also writes
        // the target.
        task.target.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        // The mirror source's hash was verified before copying, so the copy goes straight to the
        // target without a ".part" file.
        if (copyFromMirror(task)) return
        val part = task.target.resolveSibling(task.target.fileName.toString() + ".part")
        try {
            downloader.download(task.url, part)
            check(task, part)
            // The target is replaced only after the checks pass, and the move is atomic, so the
            // target is never left half-written.
            Files.move(part, task.target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move this does nothing. After a failed download or check, it
            // removes the leftover file.
            Files.deleteIfExists(part)
        }
    }

    /** Fetches every task; [onProgress] gets (bytes done, bytes total) over the tasks' sizes. */
    fun fetchAll(tasks: List<FileTask>, onProgress: (done: Long, total: Long) -> Unit) {
        // Unknown sizes (-1) count as 0. For example, sizes 100, -1 and 50 give a total of 150.
        val total = tasks.sumOf { it.size.coerceAtLeast(0) }
        val done = AtomicLong()
        onProgress(0, total)
        if (tasks.isEmpty()) return
        // The thread count is clamped, so a maxConcurrent of 0 still runs one thread.
        val pool = Executors.newFixedThreadPool(maxConcurrent.coerceIn(1, 64))
        try {
            val futures: List<Future<*>> = tasks.map { task ->
                pool.submit {
                    fetch(task)
                    // This is called from worker threads, possibly at the same time and not in
                    // increasing order.
                    onProgress(done.addAndGet(task.size.coerceAtLeast(0)), total)
                }
            }
            var first: Throwable? = null
            // Every future is waited on even after a failure, so all failures are logged before
            // anything is thrown.
            futures.zip(tasks).forEach { (future, task) ->
                runCatching { future.get() }.onFailure {
                    // future.get wraps the task's exception in an ExecutionException, so its cause
                    // is used instead.
                    val cause = it.cause ?: it
                    log("Download failed: ${task.url} (${cause.message})")
                    if (first == null) first = cause
                }
            }
            first?.let { throw it }
        } finally {
            // On the normal path every task has already finished. On an exception, this interrupts
            // any tasks still running.
            pool.shutdownNow()
        }
    }

    private fun copyFromMirror(task: FileTask): Boolean {
        val rel = task.mirrorPath ?: return false
        // Without a known hash a mirror copy can't be verified, so such tasks always download.
        val sha1 = task.sha1 ?: return false
        for (root in mirrorRoots) {
            val source = root.resolve(rel)
            if (!Files.isRegularFile(source)) continue
            if (!Sha1.of(source).equals(sha1, true)) continue
            // The first root with a matching copy wins.
            Files.copy(source, task.target, StandardCopyOption.REPLACE_EXISTING)
            return true
        }
        return false
    }

    private fun check(task: FileTask, file: Path) {
        // The size is checked before hashing, so a file that is too short fails without being
        // read.
        if (task.size >= 0 && Files.size(file) != task.size)
            throw ChecksumMismatchException("${task.target.fileName}: size ${Files.size(file)}, expected ${task.size}")
        if (task.sha1 != null) {
            val actual = Sha1.of(file)
            if (!actual.equals(task.sha1, true))
                throw ChecksumMismatchException("${task.target.fileName}: SHA-1 $actual, expected ${task.sha1}")
        }
    }
}
