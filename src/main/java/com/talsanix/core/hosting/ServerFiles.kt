/*
 * Reads and writes the server's eula.txt and server.properties as plain lines. write sets the
 * setup form's choices and keeps the rest of the file as it was. property and keyOf let other code
 * read single settings back.
 */
package com.talsanix.core.hosting

import java.nio.file.Files
import java.nio.file.Path

/** The server's own settings files in its folder: eula.txt and server.properties. */
object ServerFiles {
    private const val EULA = "eula.txt"
    const val PROPERTIES = "server.properties"

    /** Whether eula.txt holds `eula=true`. */
    fun eulaAccepted(dir: Path): Boolean {
        val file = dir.resolve(EULA)
        if (!Files.isRegularFile(file)) return false
        // Spaces are dropped and letter case is ignored, so "eula = TRUE" counts, and any one such
        // line is enough.
        return Files.readAllLines(file).any { it.trim().replace(" ", "").equals("eula=true", ignoreCase = true) }
    }

    /**
     * Writes eula.txt and sets the [options] keys of server.properties (plus `level-name=world`,
     * the hosted copy's folder), keeping every other line as it was.
     */
    fun write(dir: Path, options: ServerOptions, eulaAccepted: Boolean) {
        Files.createDirectories(dir)
        Files.writeString(
            dir.resolve(EULA),
            "#By changing the setting below to TRUE you are indicating your agreement to the EULA (https://aka.ms/MinecraftEULA).\n" +
                "eula=$eulaAccepted\n",
        )
        val wanted = linkedMapOf(
            "server-port" to options.port.toString(),
            "online-mode" to options.onlineMode.toString(),
            "white-list" to options.whitelist.toString(),
            "enforce-whitelist" to options.whitelist.toString(),
            "max-players" to options.maxPlayers.toString(),
            "level-name" to "world",
        )
        val file = dir.resolve(PROPERTIES)
        val old = if (Files.isRegularFile(file)) Files.readAllLines(file) else emptyList()
        val lines = old.map { line ->
            val key = keyOf(line)
            // remove takes a key out of wanted as it is written, so a key listed twice in the file
            // is set only the first time. Whatever is left in wanted afterwards is the keys the
            // file lacked, and those are appended. For example, an old server-port=25565 with port
            // 25570 becomes server-port=25570 in place.
            if (key != null && key in wanted) "$key=${wanted.remove(key)}" else line
        } + wanted.map { (k, v) -> "$k=$v" }
        Files.write(file, lines)
    }

    /** The value of [key] in server.properties, or null. */
    fun property(dir: Path, key: String): String? {
        val file = dir.resolve(PROPERTIES)
        if (!Files.isRegularFile(file)) return null
        return Files.readAllLines(file).firstOrNull { keyOf(it) == key }?.substringAfter('=')?.trim()
    }

    private fun keyOf(line: String): String? {
        val t = line.trim()
        if (t.isEmpty() || t.startsWith("#") || t.startsWith("!")) return null
        // Comment lines and lines without '=' give null and are copied through unchanged. "motd =
        // hi" gives the key motd.
        return t.substringBefore('=').trim().takeIf { '=' in t }
    }
}
