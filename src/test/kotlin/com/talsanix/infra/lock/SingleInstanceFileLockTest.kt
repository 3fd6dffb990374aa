package com.talsanix.infra.lock

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SingleInstanceFileLockTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `only one holder at a time, and closing frees the lock`() {
        val path = dir.resolve("root/launcher.lock")
        val first = SingleInstanceFileLock(path)
        assertTrue(first.acquired())
        SingleInstanceFileLock(path).use { assertFalse(it.acquired()) }
        first.close()
        SingleInstanceFileLock(path).use { assertTrue(it.acquired()) }
    }
}
