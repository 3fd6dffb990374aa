package com.talsanix.app

import com.talsanix.app.state.AppController
import com.talsanix.app.state.TaskStatus

/** Waits for what other threads and processes finish, with deadlines that a loaded machine still meets. */
object Await {
    /** Runs [step], then returns what [get] gives once it isn't null; fails naming [what] after [seconds]. */
    fun <T : Any> value(what: String, seconds: Long = 120, step: () -> Unit = {}, get: () -> T?): T {
        val deadline = System.nanoTime() + seconds * 1_000_000_000
        while (true) {
            step()
            get()?.let { return it }
            check(System.nanoTime() < deadline) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    fun until(what: String, seconds: Long = 120, step: () -> Unit = {}, done: () -> Boolean) {
        value(what, seconds, step) { true.takeIf { done() } }
    }

    /** How the task [title] of [app] ended, once its title is free again (so a rerun isn't deduped). */
    fun task(app: AppController, title: String): TaskStatus =
        value(title) { app.tasks.status[title]?.takeIf { it.state != TaskStatus.State.RUNNING && title !in app.tasks.running } }
}
