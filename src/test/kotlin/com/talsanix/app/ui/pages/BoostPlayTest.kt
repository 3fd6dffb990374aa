/*
 * Starts a game with the Enhanced optimisation profile and the high_quality performance preset. It
 * then reads the launcher log to check that the game loaded exactly the jars from that profile's
 * mods folder, and it checks that the preset's distances reached options.txt.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.Await
import com.talsanix.app.TestHome
import com.talsanix.app.state.PlayState
import com.talsanix.core.modpacks.OptimisationProfile
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BoostPlayTest {

    @Test
    fun boostedPlayStartsTheGameWithTheBoostsModsAndThePresetInItsOptions() {
        val app = TestHome.firstRun()
        app.settings.setJvmArgs("-Dstub.exitAfter=1")
        // The Performance page's "High Quality" card, then the BOOST FPS card and "Play 1.21.11 with Enhanced".
        app.settings.setPerformancePreset("high_quality")
        // The in-game client hears of the preset through its launch request file.
        assertTrue("high_quality" in Path.of(app.settings.profile!!.gameDir, "config/adclient/launch-request.json").readText())
        SelectAdClientProfile(app, app.optimisation, OptimisationProfile.ENHANCED)()
        app.play.play()
        Await.until("the boosted game to end", seconds = 240) { !app.play.isBusy }
        // The log snapshot is the failure message, so a launch that went wrong shows its output.
        assertEquals(PlayState.Idle, app.play.state, app.log.snapshot())

        val game = app.log.snapshot().lines()
        // Log lines of the form "prop fabric.modsFolder <path>" give the folder the game loaded
        // mods from, and single() requires that line exactly once.
        val folder = Path.of(game.single { "prop fabric.modsFolder " in it }.substringAfter("prop fabric.modsFolder "))
        assertTrue("enhanced" in folder.toString(), folder.toString())
        val jars = Files.list(folder).use { s -> s.map { it.fileName.toString() }.sorted().toList() }
        assertEquals(3, jars.size)
        // Each " mod " line names one loaded jar. In the order they were logged they must equal
        // the folder's sorted list, so every jar loaded and no other did.
        assertEquals(jars, game.filter { " mod " in it }.map { it.substringAfter(" mod ") })
        val options = Path.of(app.settings.profile!!.gameDir, "options.txt").readText()
        // The high_quality preset must have written both distances to options.txt.
        assertTrue("renderDistance:16" in options && "simulationDistance:12" in options, options)
    }
}
