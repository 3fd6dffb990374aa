/*
 * Keeps an in-memory list of notices and picks which ones go to the toast and the callback. post
 * and update each swap in a whole new list while holding one lock, and call announce only after
 * the lock is released. announce sets toast and then calls onNotice. A notice starts as PROGRESS
 * and changes through update calls. It is announced on the first post or update that makes its
 * kind finished, or differ from what it was before.
 */
package com.talsanix.app.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The app's notices, newest first, held in Compose state for the tray, the home page and the task
 * toast. Calls come from worker threads too, so changes are made under a lock. Nothing is saved.
 */
class NotificationCenter {
    /**
     * The one monitor guarding nextId and every read-modify-write of items, so two threads can't
     * both read the same list and lose one addition.
     */
    private val lock = Any()
    /**
     * Ids start at 1 and only go up, so each post gets a fresh id and 0 is never issued.
     */
    private var nextId = 1L

    /** Every notice so far, newest first. */
    var items: List<Notice> by mutableStateOf(emptyList())
        /**
         * Only post and update replace the list. They always assign a new list instead of changing
         * the old one, so Compose sees a new value and recomposes, and a list a reader already
         * holds never changes.
         */
        private set

    /**
     * The notice the task toast shows: set when a notice arrives finished or an update finishes
     * it; the toast clears it.
     */
    var toast: Notice? by mutableStateOf(null)

    /** Called with each notice at the moments [toast] is set, e.g. to show a system notification. */
    @Volatile
    var onNotice: ((Notice) -> Unit)? = null

    /** Adds a notice on top and returns its id. Any kind but PROGRESS is announced at once. */
    fun post(kind: NoticeKind, title: String, message: String = ""): Long {
        // The id is taken and the list grown under the same lock, so ids match insertion order.
        // Newest first means the first post ends up last.
        val notice = synchronized(lock) {
            Notice(nextId++, kind, title, message).also { items = listOf(it) + items }
        }
        // PROGRESS notices stay quiet until update turns them SUCCESS or ERROR. Any other kind,
        // for example SUCCESS posted directly, goes to the toast at once.
        if (kind != NoticeKind.PROGRESS) announce(notice)
        return notice.id
    }

    /**
     * Changes the notice [id] in place, keeping every field passed as null. A notice that turns
     * SUCCESS or ERROR here is announced. An unknown id changes nothing.
     */
    fun update(id: Long, kind: NoticeKind? = null, message: String? = null, progress: Float? = null) {
        // The return below exits update itself and releases the lock, so an unknown id announces
        // nothing.
        val (before, after) = synchronized(lock) {
            val index = items.indexOfFirst { it.id == id }
            if (index < 0) return
            val old = items[index]
            // Null means keep, so a field can't be cleared through update. For example, update(id,
            // progress = 0.5f) keeps the kind and message and changes only progress.
            val new = old.copy(
                kind = kind ?: old.kind,
                message = message ?: old.message,
                progress = progress ?: old.progress,
            )
            // The list is copied before the one slot is replaced, so the notice keeps its position
            // and the state gets a new reference.
            items = items.toMutableList().also { it[index] = new }
            old to new
        }
        // Worked case: PROGRESS updated to SUCCESS is announced. A second update with SUCCESS and
        // a new message is not, because the kind didn't change. A later switch from SUCCESS to
        // ERROR is announced again.
        val finished = after.kind == NoticeKind.SUCCESS || after.kind == NoticeKind.ERROR
        if (finished && after.kind != before.kind) announce(after)
    }

    /**
     * Runs outside the lock in both callers, so a slow onNotice callback doesn't block other
     * threads that post or update. The callback is read once, because it is volatile and may be
     * replaced from another thread.
     */
    private fun announce(notice: Notice) {
        toast = notice
        onNotice?.invoke(notice)
    }
}
