/*
 * Checks NotificationCenter's ids and newest-first order, updates that change only the fields they
 * are given, and the toast and hook that announce a notice once it is finished. Each test uses its
 * own fresh center.
 */
package com.talsanix.app.state

import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class NotificationCenterTest {

    @Test
    fun postsGetFreshIdsAndListNewestFirst() {
        val center = NotificationCenter()
        val first = center.post(NoticeKind.INFO, "First")
        val second = center.post(NoticeKind.PROGRESS, "Second", "working")
        assertEquals(listOf(second, first), center.items.map { it.id })
        // A post without a message gets the empty string, and the first post, the oldest, is last.
        assertEquals("", center.items.last().message)
        // Posts from several threads at once lose none and never share an id.
        val workers = (1..4).map { n -> thread { repeat(250) { center.post(NoticeKind.INFO, "t$n-$it") } } }
        workers.forEach { it.join() }
        // The two earlier posts plus 4 threads × 250 posts make 1002 items, with as many distinct
        // ids.
        assertEquals(1002, center.items.size)
        assertEquals(1002, center.items.map { it.id }.toSet().size)
    }

    @Test
    fun updateKeepsFieldsPassedAsNull() {
        val center = NotificationCenter()
        val id = center.post(NoticeKind.PROGRESS, "Installing", "starting")
        center.update(id, message = "Downloading · 40%", progress = 0.4f)
        center.update(id, kind = NoticeKind.SUCCESS)
        val notice = center.items.single()
        assertEquals(NoticeKind.SUCCESS, notice.kind)
        assertEquals("Installing", notice.title)
        assertEquals("Downloading · 40%", notice.message)
        assertEquals(0.4f, notice.progress)
        // An id that no notice has changes nothing and throws nothing.
        center.update(id + 99, kind = NoticeKind.ERROR, message = "no such notice")
        assertEquals(notice, center.items.single())
    }

    @Test
    fun finishedNoticesToastAndReachTheHookOnce() {
        val center = NotificationCenter()
        val heard = mutableListOf<Notice>()
        center.onNotice = { heard += it }

        val task = center.post(NoticeKind.PROGRESS, "Backing up")
        center.update(task, message = "half way", progress = 0.5f)
        // A progress post, and an update that stays in progress, neither toast nor reach the hook.
        assertNull(center.toast)
        assertEquals(emptyList(), heard)

        center.update(task, NoticeKind.SUCCESS, "Backed up")
        assertEquals("Backed up", center.toast?.message)
        // A later update of a notice that is already finished is not announced again.
        center.update(task, NoticeKind.SUCCESS, "Backed up (2)")

        val failing = center.post(NoticeKind.PROGRESS, "Launching")
        center.update(failing, NoticeKind.ERROR, "Java not found")
        val info = center.post(NoticeKind.INFO, "World hosting", "Port opened")

        // The toast shows the latest announced notice, and an INFO post is announced as soon as it
        // is made.
        assertEquals(info, center.toast?.id)
        assertEquals(listOf("Backed up", "Java not found", "Port opened"), heard.map { it.message })
        assertEquals(listOf(NoticeKind.SUCCESS, NoticeKind.ERROR, NoticeKind.INFO), heard.map { it.kind })
    }
}
