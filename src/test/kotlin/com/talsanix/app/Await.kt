/*
 * Polls a check until it yields a result or a deadline passes, for tests that wait on background
 * threads or processes. value is the one loop; until turns a Boolean check into it, and task and
 * message build on value to wait for a named task of an AppController to stop running.
 */
package com.talsanix.app

import com.talsanix.app.state.AppController
import com.talsanix.app.state.TaskStatus
import kotlin.test.assertEquals

/** Waits for what other threads and processes finish, with deadlines that a loaded machine still meets. */
object Await {
    /** Runs [step], then returns what [get] gives once it isn't null; fails naming [what] after [seconds]. */
    fun <T : Any> value(what: String, seconds: Long = 120, step: () -> Unit = {}, get: () -> T?): T {
        // The deadline is in System.nanoTime units, which only move forward: the default 120
        // seconds ends 120_000_000_000 ns after now.
        val deadline = System.nanoTime() + seconds * 1_000_000_000
        while (true) {
            step()
            get()?.let { return it }
            // The deadline is checked only after get has run, so a result that arrives right at
            // the deadline is still returned; past it, check throws IllegalStateException naming
            // what was awaited.
            check(System.nanoTime() < deadline) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    fun until(what: String, seconds: Long = 120, step: () -> Unit = {}, done: () -> Boolean) {
        // True becomes a non-null value and false becomes null, so value keeps polling until done
        // holds.
        value(what, seconds, step) { true.takeIf { done() } }
    }

    /** How the task [title] of [app] ended, once its title is free again (so a rerun isn't deduped). */
    fun task(app: AppController, title: String): TaskStatus =
        value(title) { app.tasks.status[title]?.takeIf { it.state != TaskStatus.State.RUNNING && title !in app.tasks.running } }

    /** Waits for the task [title] of [app] to end and returns its message, checking whether it [failed]. */
    fun message(app: AppController, title: String, failed: Boolean = false): String {
        val status = task(app, title)
        // The task's own message is the assertion message, so a wrong end state reports what the
        // task said.
        assertEquals(if (failed) TaskStatus.State.FAILED else TaskStatus.State.DONE, status.state, status.message)
        return status.message
    }
}
