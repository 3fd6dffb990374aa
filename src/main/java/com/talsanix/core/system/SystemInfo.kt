/*
 * Reads the physical memory through the JVM and turns it into a cap on the game's memory. The
 * presets offered are filtered against that cap. It also reports free disk space at a path.
 */
package com.talsanix.core.system

import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path

/** Facts about this computer that size the game's memory. */
object SystemInfo {
    private const val MB = 1024L * 1024L
    /** The game always gets at least this much. */
    private const val MIN_GAME_MB = 3072
    /** Left free for the system. */
    private const val SYSTEM_RESERVE_MB = 2048
    private const val STEP_MB = 512
    /** The cap when the total memory is unknown. */
    private const val UNKNOWN_TOTAL_CAP_MB = 4096

    private val PRESETS = listOf(
        MemoryOption(4096, "Recommended"),
        MemoryOption(6144, "More mods"),
        MemoryOption(8192, "Big modpacks"),
    )

    /** Physical memory in MB, or null when the JVM can't tell. */
    fun totalMemoryMb(): Long? = runCatching {
        // On a JVM without this platform bean, the cast throws and runCatching turns that into
        // null. A size of 0 also becomes null.
        val os = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
        os.totalMemorySize / MB
    }.getOrNull()?.takeIf { it > 0 }

    /**
     * The most the game may get: the total less 2 GB for the system, in 512 MB steps, never below
     * 3 GB; 4 GB when the total is unknown.
     */
    fun safeMaxMemoryMb(totalMb: Long?): Int {
        if (totalMb == null) return UNKNOWN_TOTAL_CAP_MB
        // Integer division rounds down to a 512 MB step. For example, 16384 gives 14336, and 4000
        // gives 1952, which rounds down to 1536.
        val free = (totalMb - SYSTEM_RESERVE_MB).coerceAtLeast(0) / STEP_MB * STEP_MB
        // The 3072 MB floor applies even when the total is smaller. For example, a total of 4000
        // gives 3072.
        return free.coerceIn(MIN_GAME_MB.toLong(), Int.MAX_VALUE.toLong()).toInt()
    }

    /** The presets that fit under the cap, the recommended one first; 3 GB alone when none fits. */
    fun memoryOptions(totalMb: Long?): List<MemoryOption> {
        val cap = safeMaxMemoryMb(totalMb)
        // A cap of 6144 keeps the first two presets. A cap of 3072 keeps none, so a single 3072
        // option is returned instead.
        return PRESETS.filter { it.megabytes <= cap }.ifEmpty { listOf(MemoryOption(MIN_GAME_MB, "Recommended")) }
    }

    /** Free space for the launcher's files at [path] (or its nearest existing parent), or null. */
    fun freeDiskMb(path: Path): Long? = runCatching {
        var existing: Path? = path.toAbsolutePath()
        // Walks up to the nearest ancestor that exists. The return below leaves freeDiskMb with
        // null when no ancestor exists.
        while (existing != null && !Files.exists(existing)) existing = existing.parent
        Files.getFileStore(existing ?: return null).usableSpace / MB
    }.getOrNull()
}
