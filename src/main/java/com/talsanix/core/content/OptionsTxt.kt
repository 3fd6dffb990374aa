/*
 * Parses and writes colon-separated key:value files into insertion-ordered maps, so a rewritten
 * file keeps its line order.
 */
package com.talsanix.core.content

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Reads and writes Minecraft's `key:value` files (options.txt), keeping the line order. */
internal object OptionsTxt {
    fun read(file: Path): LinkedHashMap<String, String> {
        val map = LinkedHashMap<String, String>()
        if (!Files.isRegularFile(file)) return map
        Files.readAllLines(file).forEach { line ->
            val i = line.indexOf(':')
            // Splits at the first colon, so values may contain colons; lines with no colon, or
            // starting with one, are skipped, and a repeated key keeps its first position with its
            // last value.
            if (i > 0) map[line.substring(0, i)] = line.substring(i + 1)
        }
        return map
    }

    fun write(file: Path, values: Map<String, String>) {
        file.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        // Written to a sibling temp file and moved over atomically, so a reader never sees half a
        // file.
        val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.write(tmp, values.map { (k, v) -> "$k:$v" })
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** The launcher's own per-instance folder (markers and records; never read by the game). */
    fun stateDir(gameDir: Path): Path = gameDir.resolve(".fireout")
}
