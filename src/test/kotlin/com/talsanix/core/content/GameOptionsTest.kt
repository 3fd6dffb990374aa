/*
 * Exercises the helpers that edit a game directory's options.txt and one mod config: preset
 * application, putting back dropped keys, copying settings from other installs, and one-time
 * removal of the FPS overlay and frame caps. Each helper is called several times in a row because
 * each one acts once. A repeat call on input it has already handled returns false or an empty
 * result and leaves the file as it is. Assertions read options.txt back as key:value pairs.
 */
package com.talsanix.core.content

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class GameOptionsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A getter, so the path resolves against the temp directory that JUnit injects for each test.
     */
    private val options get() = dir.resolve("options.txt")

    /**
     * Splits at the first colon only, so a value that holds colons stays whole. If a key appears
     * twice, associate keeps the last line.
     */
    private fun read(): Map<String, String> =
        Files.readAllLines(options).associate { it.substringBefore(':') to it.substringAfter(':') }

    @Test
    fun `a preset is written once and keeps options changed in game`() {
        Files.writeString(options, "renderDistance:20\nrenderClouds:\"true\"\nfov:0.5\n")
        // low_spec overwrites renderDistance (20 to 8) and renderClouds but leaves fov at 0.5.
        // Quoted values keep their quotes when written.
        assertTrue(PresetOptions.applyIfNeeded(dir, "low_spec"))
        assertEquals("8", read()["renderDistance"])
        assertEquals("\"false\"", read()["renderClouds"])
        assertEquals("0.5", read()["fov"])
        // The same preset applied again reports false, so the applied preset is remembered.
        assertFalse(PresetOptions.applyIfNeeded(dir, "low_spec"))

        // In game: render distance changed, and Minecraft rewrote a float as "0.80".
        Files.writeString(options, Files.readString(options).replace("renderDistance:8", "renderDistance:14")
            .replace("entityDistanceScaling:0.8", "entityDistanceScaling:0.80"))
        // Switching preset applies again. renderDistance stays 14 because the player changed it
        // after the first preset. entityDistanceScaling, rewritten as 0.80, still counts as the
        // preset's own 0.8 and becomes 1.25.
        assertTrue(PresetOptions.applyIfNeeded(dir, "high_quality"))
        assertEquals("14", read()["renderDistance"])
        assertEquals("1.25", read()["entityDistanceScaling"])
        assertEquals("12", read()["simulationDistance"])
        // An unknown preset name returns false.
        assertFalse(PresetOptions.applyIfNeeded(dir, "no_such_preset"))
    }

    @Test
    fun `options minecraft dropped are put back`() {
        // With no options.txt, restore has nothing to do and returns 0. The first call on an
        // existing file also returns 0, because it only records the keys.
        assertEquals(0, OptionsMemory.restore(dir))
        Files.writeString(options, "fov:0.5\nkey_key.mymod.zoom:key.keyboard.c\n")
        assertEquals(0, OptionsMemory.restore(dir))
        Files.writeString(options, "fov:0.7\n")
        // The game dropped the keybinding line, so restore puts it back and counts 1. The newer
        // fov value 0.7 is kept, not the remembered 0.5.
        assertEquals(1, OptionsMemory.restore(dir))
        assertEquals(mapOf("fov" to "0.7", "key_key.mymod.zoom" to "key.keyboard.c"), read())
    }

    @Test
    fun `settings are imported from the first install that has them, never over existing ones`() {
        val game = Files.createDirectories(dir.resolve("game"))
        val a = Files.createDirectories(dir.resolve("a"))
        val b = Files.createDirectories(dir.resolve("b"))
        Files.writeString(game.resolve("options.txt"), "mine")
        Files.writeString(a.resolve("options.txt"), "from a")
        Files.writeString(b.resolve("servers.dat"), "from b")
        Files.writeString(a.resolve("optionsof.txt"), "of a")
        Files.writeString(b.resolve("optionsof.txt"), "of b")

        // The candidate list includes the target itself and a folder that does not exist, and both
        // give nothing. options.txt is skipped because game already has it. optionsof.txt comes
        // from a, the first listed install that has it, even though b has one too.
        val imported = SettingsImport.importMissing(game, listOf(game, a, b, dir.resolve("missing")))
        assertEquals(listOf("optionsof.txt" to a, "servers.dat" to b), imported.map { it.name to it.from.parent })
        assertEquals("mine", Files.readString(game.resolve("options.txt")))
        assertEquals("of a", Files.readString(game.resolve("optionsof.txt")))
        // Everything is already present, so a second import copies nothing.
        assertEquals(emptyList(), SettingsImport.importMissing(game, listOf(a, b)))
    }

    @Test
    fun `the FPS overlay and frame caps are turned off once`() {
        val config = dir.resolve("config/sodium-extra-options.json")
        // No config file yet gives false.
        assertFalse(FpsCounter.hideOnce(dir))
        Files.createDirectories(config.parent)
        Files.writeString(config, """{"extra_settings":{"show_fps":true,"overlay_corner":"TOP_LEFT"},"other":1}""")
        assertTrue(FpsCounter.hideOnce(dir))
        // Only show_fps changes. The other keys and the original layout of the JSON are left as
        // they were.
        assertEquals("""{"extra_settings":{"show_fps":false,"overlay_corner":"TOP_LEFT"},"other":1}""", Files.readString(config))
        Files.writeString(config, """{"extra_settings":{"show_fps":true}}""")
        // Once hidden, a later true is left alone, so the overlay is turned off only once per
        // directory.
        assertFalse(FpsCounter.hideOnce(dir))

        Files.writeString(options, "maxFps:120\nenableVsync:true\n")
        // Returns the names of what it changed. Here maxFps 120 becomes 260 and vsync is turned
        // off.
        assertEquals(listOf("Minecraft"), FrameCaps.removeOnce(dir))
        assertEquals(mapOf("maxFps" to "260", "enableVsync" to "false"), read())
        Files.writeString(options, "maxFps:60\n")
        // A second call changes nothing, even with a new cap of 60 in the file.
        assertEquals(emptyList(), FrameCaps.removeOnce(dir))
    }
}
