/*
 * Remembers every key ever seen in options.txt and puts back any remembered key the file has lost,
 * so options dropped while their mod was missing come back once it is present.
 */
package com.talsanix.core.content

import java.nio.file.Files
import java.nio.file.Path

/**
 * Keeps the options Minecraft drops when their mod isn't loaded (e.g. a mod's key bindings): every
 * key seen in options.txt is remembered, and a remembered key missing from it is put back.
 */
object OptionsMemory {
    /** Puts back remembered keys missing from options.txt and returns how many; 0 without options.txt. */
    fun restore(gameDir: Path): Int {
        val optionsFile = gameDir.resolve("options.txt")
        if (!Files.isRegularFile(optionsFile)) return 0
        val memoryFile = OptionsTxt.stateDir(gameDir).resolve("options-memory.txt")
        val options = OptionsTxt.read(optionsFile)
        val memory = OptionsTxt.read(memoryFile)
        // Only keys absent from options.txt are restored, and they are appended at its end.
        val missing = memory.filterKeys { it !in options }
        if (missing.isNotEmpty()) OptionsTxt.write(optionsFile, options + missing)
        // Options' values win over remembered ones, so the memory always holds the latest value of
        // each key.
        OptionsTxt.write(memoryFile, memory + options)
        return missing.size
    }
}
