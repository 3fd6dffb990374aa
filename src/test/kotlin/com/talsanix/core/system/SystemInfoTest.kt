/*
 * Pins SystemInfo's memory arithmetic to worked numbers. 16384 − 2048 = 14336; 7900 − 2048 = 5852
 * rounds down to 11 × 512 = 5632; 1024 is raised to the 3072 floor; an unknown total gives 4096.
 * Presets above the cap are dropped, leaving 3072 alone for 4096 MB.
 */
package com.talsanix.core.system

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SystemInfoTest {
    @Test
    fun `the memory cap leaves 2 GB free in 512 MB steps, never below 3 GB, and the presets fit under it`() {
        assertEquals(14336, SystemInfo.safeMaxMemoryMb(16384))
        assertEquals(5632, SystemInfo.safeMaxMemoryMb(7900))
        assertEquals(3072, SystemInfo.safeMaxMemoryMb(1024))
        assertEquals(4096, SystemInfo.safeMaxMemoryMb(null))

        assertEquals(listOf(4096, 6144, 8192), SystemInfo.memoryOptions(16384).map { it.megabytes })
        assertEquals(listOf(4096), SystemInfo.memoryOptions(7900).map { it.megabytes })
        assertEquals(listOf(3072), SystemInfo.memoryOptions(4096).map { it.megabytes })
        assertEquals("Recommended", SystemInfo.memoryOptions(null).first().label)
        assertTrue(SystemInfo.totalMemoryMb()!! > 0)
    }
}
