/*
 * Removes Minecraft's frame limit and VSync in options.txt one time per instance, tracked by a
 * marker file.
 */
package com.talsanix.core.content

import java.nio.file.Files
import java.nio.file.Path

/** Frame-rate caps that hold the game below what the machine can draw. */
object FrameCaps {
    /**
     * The maxFps value treated as unlimited; a missing or non-numeric maxFps also counts as
     * unlimited.
     */
    private const val UNLIMITED = 260

    /**
     * Once per instance: lifts Minecraft's frame limit (maxFps below unlimited, VSync) in options.txt.
     * Returns the names of what was changed; nothing before options.txt exists.
     */
    fun removeOnce(gameDir: Path): List<String> {
        val marker = OptionsTxt.stateDir(gameDir).resolve("frame-caps-removed")
        val optionsFile = gameDir.resolve("options.txt")
        if (Files.exists(marker) || !Files.isRegularFile(optionsFile)) return emptyList()
        val options = OptionsTxt.read(optionsFile)
        // For example, maxFps "120" is capped and becomes "260"; "260" or higher is left alone.
        val capped = (options["maxFps"]?.toIntOrNull() ?: UNLIMITED) < UNLIMITED
        val vsync = options["enableVsync"] == "true"
        if (capped) options["maxFps"] = "$UNLIMITED"
        if (vsync) options["enableVsync"] = "false"
        if (capped || vsync) OptionsTxt.write(optionsFile, options)
        // The marker is written even when nothing changed, so later user settings are never
        // overridden.
        Files.createDirectories(marker.parent)
        Files.writeString(marker, "")
        return if (capped || vsync) listOf("Minecraft") else emptyList()
    }
}
