package com.talsanix.app.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.talsanix.app.LauncherLog
import com.talsanix.core.service.FriendlyError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Long-running unit: reports through [Progress] and returns the final message. */
typealias TaskWork = (Progress) -> String

/** Central runner for tasks. Dedupes by exact job title, notifies, logs outcomes. */
class Tasks(
    private val notifications: NotificationCenter,
    private val log: LauncherLog,
) {
    /**
     * SupervisorJob keeps one failing task from cancelling the others, and IO lets work block.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Titles of jobs currently running. */
    var running: Set<String> by mutableStateOf(setOf()) ; private set

    /** Per-title status (raw message + progress) for objects to surface on themselves. */
    var status: Map<String, TaskStatus> by mutableStateOf(emptyMap()) ; private set
    /**
     * Progress callbacks and completions arrive from several IO threads, so the read-modify-write
     * of the map (and of [running]) is locked to avoid losing entries. Entries are never removed; a rerun with the
     * same title overwrites them.
     */
    private fun setStatus(title: String, taskStatus: TaskStatus) { synchronized(this) { status = status + (title to taskStatus) } }

    /**
     * Runs [task] unless a job with the same [title] is already running. Returns null if deduped.
     * Posts a progress notification that is updated as [task] reports. On completion posts a
     * success/error notification, logs outcome, and calls [onDone] (run on IO thread).
     */
    fun run(title: String, onDone: (Boolean) -> Unit = {}, task: TaskWork): Job? {
        // A duplicate title posts no notification.
        synchronized(this) {
            if (title in running) return null
            running = running + title
        }
        setStatus(title, TaskStatus(TaskStatus.State.RUNNING))
        val id = notifications.post(NoticeKind.PROGRESS, title)
        return scope.launch {
            val ok = try {
                val msg = task(Progress { m, f ->
                    notifications.update(id, message = m, progress = f)
                    setStatus(title, TaskStatus(TaskStatus.State.RUNNING, m, f))
                })
                notifications.update(id, kind = NoticeKind.SUCCESS, message = msg)
                setStatus(title, TaskStatus(TaskStatus.State.DONE, msg))
                log.add("$title: $msg")
                true
            } catch (t: Throwable) {
                // Users see the friendly message; the log keeps the full stack trace.
                val friendly = FriendlyError.from(t)
                notifications.update(id, kind = NoticeKind.ERROR, message = friendly.message)
                setStatus(title, TaskStatus(TaskStatus.State.FAILED, friendly.message))
                log.add("$title failed: ${t.stackTraceToString()}")
                false
            }
            // The title is freed only after the final notice and status are set, so a rerun starts
            // after the outcome is posted.
            synchronized(this@Tasks) { running = running - title }
            revision++
            onDone(ok)
        }
    }

    /** Bump revision so observing UI re-reads data without launching a task. */
    var revision by mutableIntStateOf(0) ; private set
    fun touch() { revision++ }
}
