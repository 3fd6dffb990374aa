/*
 * Turns off Sodium Extra's FPS display one time per instance. A marker file in the instance's
 * state folder records that the check ran.
 */
package com.talsanix.core.content

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import java.nio.file.Files
import java.nio.file.Path

/** Sodium Extra's FPS overlay, which the launcher's own HUD replaces. */
object FpsCounter {
    private val KEYS = listOf("show_fps", "show_f_p_s_extended")

    /**
     * Once per instance: turns the overlay off in `config/sodium-extra-options.json` if it is on.
     * True when the file was changed; a missing file gives false (and is tried again next time).
     */
    fun hideOnce(gameDir: Path): Boolean {
        // The marker makes this a one-time change, so a user who turns the overlay back on later
        // keeps it.
        val marker = OptionsTxt.stateDir(gameDir).resolve("fps-counter-hidden")
        val config = gameDir.resolve("config").resolve("sodium-extra-options.json")
        if (Files.exists(marker) || !Files.isRegularFile(config)) return false
        // A file that isn't a JSON object, or lacks extra_settings, returns before the marker is
        // written, so it is checked again on the next run.
        val root = Json.parseToJsonElement(Files.readString(config)) as? JsonObject ?: return false
        val extra = root["extra_settings"] as? JsonObject ?: return false
        val changed = KEYS.any { (extra[it] as? JsonPrimitive)?.booleanOrNull == true }
        if (changed) {
            // Only keys already present are set to false; all other settings are copied unchanged.
            val hidden = JsonObject(extra + KEYS.filter { it in extra }.associateWith { JsonPrimitive(false) })
            Files.writeString(config, JsonObject(root + ("extra_settings" to hidden)).toString())
        }
        // The marker is written even when nothing was on, so the check never runs again for this
        // instance.
        Files.createDirectories(marker.parent)
        Files.writeString(marker, "")
        return changed
    }
}
