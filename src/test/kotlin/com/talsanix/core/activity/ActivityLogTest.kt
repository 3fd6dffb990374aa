/*
 * Writes an activity file by hand and checks how ActivityLog sums sessions per profile, then
 * starts and finishes a session and reads it back through a new ActivityLog.
 */
package com.talsanix.core.activity

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals

class ActivityLogTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `recent profiles sum finished sessions per profile, newest first`() {
        val file = dir.resolve("activity.json")
        Files.writeString(
            file,
            """{"sessions":[
            {"profileId":"a","profileName":"Old A","version":"1.20.1","start":1000,"end":61000},
            {"profileId":"b","profileName":"B","version":"1.21","start":5000,"end":null},
            {"profileId":"a","profileName":"A","version":"Fabric 1.21.1","start":9000,"end":39000}]}""",
        )
        val log = ActivityLog(file)
        // For a: (61000−1000)/1000 = 60 s plus (39000−9000)/1000 = 30 s gives 90, and name and
        // version come from its newest session (start 9000). b's open session counts 0. a comes
        // first because 9000 is later than 5000.
        assertEquals(
            listOf(ProfileStats("a", "A", "Fabric 1.21.1", 9000, 90), ProfileStats("b", "B", "1.21", 5000, 0)),
            log.recentProfiles(),
        )
        // The new session for b is the newest start, so after a fresh read b comes first, carrying
        // the name B2 and the new start as lastPlayed.
        val session = log.start(profileId = "b", profileName = "B2", versionLabel = "1.21")
        log.finish(session)
        val b = ActivityLog(file).recentProfiles().first()
        assertEquals("B2", b.profileName)
        assertEquals(session.start, b.lastPlayed)
    }
}
