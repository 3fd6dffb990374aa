/*
 * Checks that Tasks frees every title when many tasks finish at the same moment. Each round starts
 * 64 tasks that all block on one latch, releases them together, and then waits until every status
 * reads DONE and nothing is left in running.
 */
package com.talsanix.app.state

import com.talsanix.app.Await
import com.talsanix.app.LauncherLog
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import kotlin.test.Test
import org.junit.jupiter.api.io.TempDir

class TasksTest {
    @Test
    fun `tasks that end together all free their titles`(@TempDir logs: Path) {
        val tasks = Tasks(NotificationCenter(), LauncherLog(logs))
        // Several files dropped at once end at about the same time; a title left behind would dedupe its rerun forever.
        repeat(10) { round ->
            val go = CountDownLatch(1)
            // Each title joins the round and the index, so no task shares a title with another and
            // all 64 really start.
            repeat(64) { tasks.run("Importing $round-$it.zip") { go.await(); "Imported" } }
            go.countDown()
            Await.until("every task to end") { tasks.status.values.all { it.state == TaskStatus.State.DONE } }
            Await.until("every title to be free", seconds = 5) { tasks.running.isEmpty() }
        }
    }
}
