/*
 * Maps preset ids to fixed options.txt values and writes them into an instance while keeping
 * changes made in game. A record in the launcher's state folder holds the preset id and each value
 * last written. applyIfNeeded compares that record with options.txt to decide whether to write and
 * which keys to leave alone, then updates both files.
 */
package com.talsanix.core.content

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/**
 * Writes a performance preset into an instance's options.txt. A preset is written when it differs
 * from the one written last (or a key of it is missing); an option whose value differs from what was
 * written last time was changed in game and is kept.
 */
object PresetOptions {
    /**
     * These keys are shared by every preset; entries in extra are added or override them.
     * renderClouds is quoted.
     */
    private fun preset(render: Int, simulation: Int, particles: Int, entities: String, clouds: String, extra: Map<String, String> = emptyMap()) =
        mapOf(
            "renderDistance" to "$render",
            "simulationDistance" to "$simulation",
            "particles" to "$particles",
            "entityDistanceScaling" to entities,
            "renderClouds" to "\"$clouds\"",
            "enableVsync" to "false",
            "maxFps" to "260",
        ) + extra

    /** Preset id → options.txt values; particles 0 all, 1 decreased, 2 minimal. */
    private val PRESETS = mapOf(
        "low_spec" to preset(8, 6, 2, "0.8", "false"),
        "balanced" to preset(12, 10, 1, "1.0", "true"),
        "low_latency" to preset(10, 8, 2, "0.85", "false"),
        "high_quality" to preset(16, 12, 0, "1.25", "true"),
        "pure_fps" to preset(8, 6, 2, "0.75", "false", mapOf("graphicsMode" to "0", "biomeBlendRadius" to "0")),
    )

    /** Applies [preset] when needed; true when options.txt was written. Unknown ids do nothing. */
    fun applyIfNeeded(gameDir: Path, preset: String): Boolean {
        val values = PRESETS[preset] ?: return false
        val optionsFile = gameDir.resolve("options.txt")
        val recordFile = OptionsTxt.stateDir(gameDir).resolve("preset.properties")
        val record = Properties()
        if (Files.isRegularFile(recordFile)) Files.newBufferedReader(recordFile).use(record::load)
        val options = OptionsTxt.read(optionsFile)
        // Nothing is written when the same preset was already applied and none of its keys has
        // since disappeared from options.txt.
        if (record.getProperty("preset") == preset && values.keys.all { it in options }) return false
        for ((key, value) in values) {
            val last = record.getProperty("value.$key")
            val current = options[key]
            // A key whose current value differs from the value last written was changed in game
            // and is left alone, e.g. last renderDistance 12, now 14. Keys never written, or
            // missing from the file, are always set.
            if (last != null && current != null && !same(current, last)) continue
            // Minecraft quotes text options since 1.19; keep the style the file already has.
            options[key] = if (current != null && !current.startsWith("\"")) value.trim('"') else value
            // Recorded as defined, with quotes; same() ignores quotes when it compares later.
            record.setProperty("value.$key", value)
        }
        record.setProperty("preset", preset)
        OptionsTxt.write(optionsFile, options)
        Files.createDirectories(recordFile.parent)
        Files.newBufferedWriter(recordFile).use { record.store(it, null) }
        return true
    }

    /** Equal once quotes are dropped and numbers compared as numbers ("1" = "1.0"). */
    private fun same(a: String, b: String): Boolean {
        val x = a.trim('"')
        val y = b.trim('"')
        val nx = x.toDoubleOrNull()
        val ny = y.toDoubleOrNull()
        return if (nx != null && ny != null) nx == ny else x == y
    }
}
